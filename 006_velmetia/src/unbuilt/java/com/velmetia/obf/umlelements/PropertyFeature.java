/*
 * Resolves or creates UML properties for the mapping. The builder first works out an owning
 * classifier, guided by the isNavigable flag and the SEARCH_CLASSES option, then looks for a
 * member property with the given name, creates one when an eContainer or the CREATE_UNI_ASSOCS
 * option permits it, and sets its type. Without a name or an owner, it falls back to an unnamed
 * qualifier on an association end. createProperty picks the attribute or end factory for each
 * classifier kind, and findOwnedProperty scans the classifier's members by name.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.codegen.util.ModelMembers;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.Value;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

public class PropertyFeature extends ClassHandlerMatcher
{

	public static final String TYPE = UMLPackage.eINSTANCE.getTypedElement_Type().getName();

	public static final String ASSOCIATION_END = UMLPackage.eINSTANCE.getProperty_AssociationEnd().getName();

	public static final String IS_NAVIGABLE = UMLPackage.eINSTANCE.getProperty__IsNavigable().getName();


    /**
     * Default constuctor
     */
    public PropertyFeature()
    {
    	super( Property.class.getName(), true );
    }

    @Override
    public Object createAccess( ClassHandler handler, Variable feature, InfoNode node )
    {
        return new PropertyEvaluator( handler );
    }

    private final class PropertyEvaluator extends ParameterizedBuilder
    {
        private PropertyEvaluator( ClassHandler handler )
        {
            super( handler );
        }

        @Override
        protected Object build( InfoNode node, EvaluationOptions options, Diagnostics diags )
        {
            Property property = null;

            // Navigability defaults to true; only an explicit assignment state can turn it off.
            boolean navigable = true;
            Object navigableValue = this.getParameters().get( IS_NAVIGABLE );
            if ( navigableValue instanceof AssignmentState ) {
            	navigable = ( (AssignmentState) navigableValue ).getBooleanValue();
            }

            // For non-navigable properties findClasses is false, so the class search is off and
            // the getClassifier fallback below is skipped.
            boolean findClasses = options.isEnabled( EvaluationOptions.SEARCH_CLASSES ) && navigable;
            Classifier owningClassifier = this.findClassifier( true, findClasses );
            if ( owningClassifier == null && findClasses && navigable ) {
                // When the search found nothing, getClassifier supplies the owner.
                owningClassifier = this.getClassifier();
            }

            Object nameValue = this.getParameters().get( PropertyFeature.NAME_KEY );
            if ( nameValue != null && owningClassifier != null ) {
                String attrName = ( (Value) nameValue ).getStringValue();
                property = PropertyFeature.this.findOwnedProperty( attrName, owningClassifier );
                Object containerValue = this.getParameters().get( "eContainer" );
                // A missing property is created only when an eContainer is given or
                // CREATE_UNI_ASSOCS is allowed; otherwise it stays null.
                if ( property == null && ( containerValue != null
                						  || options.isAllowed( EvaluationOptions.CREATE_UNI_ASSOCS ) ) ) {
                    // Interfaces always get the attribute; other classifiers need SEARCH_CLASSES
                    // to be allowed.
                    if ( ( owningClassifier instanceof Interface )
                         || options.isAllowed( EvaluationOptions.SEARCH_CLASSES ) ) {
                        property = PropertyFeature.this.createProperty( attrName, owningClassifier );
                    }
                    else {
                        //do not create (contract the user model while just looking at another object.)
                        return null;
                    }
                }
                if ( property != null ) {
                	// The type is set only when it resolves to a classifier, and it also retypes a
                	// property that was found rather than created.
                	Object type = this.getParameters().get( TYPE );
                	if ( type instanceof ObjectValue ) {
                		Object typeV = ( (ObjectValue) type ).getValue();
                		if ( typeV instanceof Classifier ) {
                			property.setType( (Classifier ) typeV );
                		}
                	}
                }
            }
            else {
                //Try in the association scope.
                Object assocEnd = this.getParameters().get( ASSOCIATION_END );
                // Reached when the name is missing or no owner was found.
                if ( assocEnd instanceof ObjectValue ) {
                    Object valueObj = ( (ObjectValue) assocEnd ).getValue();
                    if ( valueObj instanceof Property ) {
                        Property end = (Property) valueObj;
                        Object typeObj = this.getParameters().get( TYPE );
                        if ( typeObj instanceof ObjectValue ) {
                            Object typeV = ( (ObjectValue) typeObj ).getValue();
                            if ( typeV instanceof Classifier ) {
                                //Get or create an unnamed qualifier of that type on the end.
                                property = end.getQualifier( (String) null, (Classifier) typeV, false, UMLPackage.Literals.PROPERTY, true );
                            }
                        }
                    }
                }
            }
            return property;
        }

        @Override
        public boolean acceptsParameter( String parameter )
        {
            if ( PropertyFeature.NAME_KEY.equals( parameter )
                 || "eContainer".equals( parameter )
                 || "@namespace".equals( parameter )
                 || PropertyFeature.TYPE.equals( parameter )
                 || PropertyFeature.ASSOCIATION_END.equals( parameter )
                 || PropertyFeature.IS_NAVIGABLE.equals( parameter )) {
                return true;
            }
            return false;
        }
    }

    /**
     * Each supported kind gets an untyped member; build sets the type afterwards.
     */
    private Property createProperty( String name, Classifier into )
    {
        if ( into instanceof org.eclipse.uml2.uml.Class )
        {
            return ( (org.eclipse.uml2.uml.Class) into ).createOwnedAttribute( name, null );
        }
        else if ( into instanceof Interface )
        {
            return ( (Interface) into ).createOwnedAttribute( name, null );
        }
        else if ( into instanceof Enumeration )
        {
            return ( (Enumeration) into ).createOwnedAttribute( name, null );
        } else if ( into instanceof PrimitiveType) {
			// Primitive types get no attribute, so build returns null for them.
			return null;
		} else if ( into instanceof Association) {
			return ( (Association) into ).createOwnedEnd( name, null );
		}
        else
        {
            // Any other kind, such as a plain data type or a signal, throws with the classifier's
            // qualified name and implementation class.
            throw new UnsupportedOperationException( "Strange classifier type: '" + into.getQualifiedName() + "' with '" + into.getClass() + "'." );
        }
    }

    /**
     * Returns the first Property among the classifier's members, in the order ModelMembers gives
     * them, whose name equals the given one; name must not be null.
     */
    private Property findOwnedProperty( String name, Classifier into )
    {
        for ( Element mem : ModelMembers.getMembers( into ) )
        {
            if ( mem instanceof Property )
            {
                Property attr = (Property) mem;
                if ( name.equals( attr.getName() ) )
                {
                    return attr;
                }
            }
        }
        return null;
    }

}
