/*
 * Builds UML operations from mapping parameters: the builder needs a name, a container and, unless
 * CREATE_UNI_ASSOCS is enabled, an owned parameter list, and then finds or creates the operation.
 * A classifier supplies its operations list; a property cannot own operations, so a legacy
 * stereotype is applied and its associatedElement collection serves as the list.
 * findOrCreateOperation turns the requested parameters into parallel lists of names, types and
 * upper bounds, matches them against same-named operations while skipping return parameters, and
 * renames parameters on a match or else appends a new operation.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class OperationFeature extends ClassHandlerMatcher
{
	/**
	 * Feature name of a behavioral feature's owned parameters, used as the key under which the
	 * operation's argument list arrives.
	 */
	public static final String OWNED_PARAMETER = UMLPackage.eINSTANCE.getBehavioralFeature_OwnedParameter().getName();

	/**
     * Default constructor
     */
    public OperationFeature()
    {
    	super( Operation.class.getName(), true  );
    }

    @Override
    public Object createAccess( ClassHandler handler, Variable feature, InfoNode node )
    {
        return new OperationEvaluator( handler );
    }

    private final class OperationEvaluator extends AbstractMarkedBuilder
    {

        /**
         * @param handler type of the object
         */
        private OperationEvaluator( ClassHandler handler )
        {
            super( handler );
        }

        @Override
        protected Object build( InfoNode node, EvaluationOptions options, Diagnostics diags )
        {
            Operation operation = null;

            Object nameValue = this.getParameters().get( OperationFeature.NAME_KEY );
            if ( ( nameValue instanceof Value ) == false ) {
                //The name is a mandatory property.
                return null;
            }
            Object containerValue = this.getParameters().get( "eContainer" );
            if ( ( containerValue instanceof ObjectValue ) == false ) {
            	//We never create orphan operations.
                return null;
            }
            // oprParams stays null when no parameter list was given but CREATE_UNI_ASSOCS is
            // enabled; findOrCreateOperation then takes the first operation with that name.
            List<Object> oprParams = null;
            Object oprParamsValue = this.getParameters().get( OWNED_PARAMETER );
            if ( oprParamsValue instanceof ObjectValue ) {
            	Object paramsObject = ( (ObjectValue) oprParamsValue ).getValue();
            	if ( ( paramsObject instanceof List ) == false ) {
            		return null;
            	}
            	oprParams = (List<Object>) paramsObject;
            }
            else if ( options.isEnabled( EvaluationOptions.CREATE_UNI_ASSOCS ) == false ) {
            	return null;
            }

            Object container = ( (ObjectValue) containerValue ).getValue();
            String oprName = ( (Value) nameValue ).getStringValue();

            if ( oprName.length() == 0 ) {
                //Make sure operations without name cannot be created.
                return null;
            }

            // A container that is neither a classifier nor a property yields null.
            if ( container instanceof Classifier ) {
            	Classifier oc = (Classifier) container;
            	operation = OperationFeature.this.findOrCreateOperation( oc, oprName, oprParams, diags, oc.getOperations(), options );
            }
            else if ( container instanceof Property ) {
            	Property prop = (Property) container;
            	//Big trouble here. Basically we have to add an operation where the container can not have any.
            	//because it does not really use the infrastructure of namespace or features...
            	//so we have to fake it by applying a stereotype that will allow for that.
            	try {
					StereotypeClassHandler handler = (StereotypeClassHandler) UmlLabPlugin.getInstance().getFeatureAccessModule().getClassHandler( "UMLLabProfile::LegacyStyledElement" );
					// Applying the stereotype only when it is absent keeps repeated builds from
					// applying it again.
					if ( prop.getStereotypeApplication( handler.getStereotype() ) == null ) {
						prop.applyStereotype( handler.getStereotype() );
					}
					// The stereotype's associatedElement collection, read from the property,
					// stands in for the operation list; any failure in this chain is rethrown
					// unchecked.
					CollectionFieldHandler legacyStyleHandler = (CollectionFieldHandler) handler.getField( "associatedElement" );
					List<Operation> elements = (List<Operation>) legacyStyleHandler.getCollection( container );
					operation = OperationFeature.this.findOrCreateOperation( prop, oprName, oprParams, diags, elements, options );
				}
            	catch ( Exception ex ) {
					throw new RuntimeException( ex );
				}

            }

            return operation;
        }

        @Override
        public boolean acceptsParameter( String parameter )
        {
            if ( OperationFeature.NAME_KEY.equals( parameter )
            		|| OperationFeature.OWNED_PARAMETER.equals( parameter )
            		|| "eContainer".equals( parameter ) ) {
            	return true;
            }
            return false;
        }
    }

    /**
     * Returns null when a parameter builder's type is not a Type, or when its type is missing and
     * CREATE_CLASSES is not allowed; the builder then returns null too.
     */
    @SuppressWarnings( "unchecked" )
    private Operation findOrCreateOperation( NamedElement container, String oprName, List<Object> oprParams,
    										 Diagnostics diags, List<Operation> operations, EvaluationOptions options )
    {
    	//Transform the parameters in something more practical to correlate with the existing signature.
    	int size =oprParams == null ? 0 : oprParams.size();
    	List<String> opSignature = new LinkedList<String>();
    	EList<String> paramNames = new BasicEList<String>( size );
    	EList<Type> paramTypes = new  BasicEList<Type>( size );
    	// An upper of 0 means none was given, because int arrays start at 0.
    	int[] paramUppers = new int[ size ];
    	for ( int i = 0; i < size; ++i ) {
    		Object param = oprParams.get( i );
    		Type type;
    		String name;
    		boolean missingType = false;
    		// Parameter builders carry type, name and upper bound as values; any other entry must
    		// already be a UML Parameter, or the cast throws.
    		if ( param instanceof ParameterizedBuilder ) {
    			Map<String, Object> paramData = ( (ParameterizedBuilder) param ).getParameters();
    			ObjectValue typeObject = (ObjectValue) paramData.get( ParameterFeature.TYPE );
    			if ( typeObject != null ) {
	    			if ( ( typeObject.getValue() instanceof Type ) == false ) {
	    				//cannot handle this.
	    				return null;
	    			}
	    			type = (Type) typeObject.getValue();
    			}
    			else {
    				if ( options.isAllowed( EvaluationOptions.CREATE_CLASSES ) == false ) {
        				//cannot handle this.
        				return null;
    				}
    				type = null;
    				missingType = true;
    			}
    			name = ( (StringValue) paramData.get( NAME_KEY ) ).getStringValue();
    			StringValue upper = (StringValue) paramData.get( ParameterFeature.UPPER );
    			if ( upper != null ) {
    				// Integer.parseInt throws NumberFormatException on non-numeric text.
    				paramUppers[ i ] = Integer.parseInt( upper.getStringValue() );
    			}
    		}
    		else {
    			//Already a real parameter.
    			Parameter parameter = (Parameter) param;
    			type = parameter.getType();
    			name = parameter.getName();
    			paramUppers[ i ] = parameter.getUpper();
    		}
    		// The entry is the qualified type name, null when the type is missing and may be
    		// created later, or "void" for an existing untyped parameter; matching treats only
    		// null as a wildcard.
    		opSignature.add( type != null ? type.getQualifiedName() : ( missingType ? null : "void" ) );
    		paramNames.add( name );
    		paramTypes.add( type );
    	}
    	for ( Operation op : operations ) {
    		if ( oprName.equals( op.getName() ) == false ) {
    			continue;
    		}
    		// Without a requested parameter list, the first operation with the name matches
    		// whatever its parameters are.
    		if ( oprParams == null ) {
    			return op;
    		}
    		EList<Parameter> params = op.getOwnedParameters();
    		//Return parameters are skipped when comparing the signature.
    		Set<Parameter> results = new LinkedHashSet<Parameter>();
    		for ( Parameter resParam : params ) {
    			//Collect the result parameters so they can be skipped.
    			if ( resParam.getDirection() == ParameterDirectionKind.RETURN_LITERAL ) {
    				results.add( resParam );
    			}
    		}
    		// Only operations with as many non-return parameters as requested are compared; for
    		// example, parameters (a, b, return) against two requested ones give 3 - 1 = 2, so
    		// they are compared.
    		if ( params.size() - results.size() == opSignature.size() ) {
    			boolean equal = true;
    			int index = 0;
    			for ( Parameter resParam : params ) {
    				if ( results.contains( resParam ) ) {
    					continue;
    				}
    				Type type = paramTypes.get( index );
    				// A position matches when the type is a wildcard or the very same Type object,
    				// and the uppers are equal or both non-negative; so 1 and 5 match, and an
    				// unset 0 matches 1, while -1 and 1 do not.
    				if ( ( opSignature.get( index ) == null || type == resParam.getType() )
    					 && ( resParam.getUpper() == paramUppers[ index ]
    					 || ( paramUppers[ index ] >= 0 && resParam.getUpper() >= 0 ) ) ) {
    					++index;
    				}
    				else {
    					equal = false;
    					break;
    				}
    			}
    			if ( equal ) {
    				//Overwrite the names of the parameters.
    				Iterator<String> names = paramNames.iterator();
    				// Skipping return parameters here keeps the names iterator in step with the
    				// comparison order.
    				for ( Parameter resParam : params ) {
    					if ( results.contains( resParam ) == false ) {
    						resParam.setName( names.next() );
    					}
    				}
    				return op;
    			}
    		}
    	}

    	//We need to produce a new operation and that's it.
    	Operation op = (Operation) EcoreUtil.create( UMLPackage.Literals.OPERATION );
    	op.setName( oprName );
    	// The new operation goes into the list passed in, which for a property is the stereotype
    	// collection rather than the property.
    	operations.add( op );
    	Iterator<String> pnames = paramNames.iterator();
    	int pindex = 0;
    	for ( Type type : paramTypes ) {
    		// Types that are still missing are passed as null, so those parameters are created
    		// untyped.
    		Parameter created = op.createOwnedParameter( pnames.next(), type );
    		// An upper of 0 was never requested, so the default multiplicity is kept.
    		if ( paramUppers[ pindex ] != 0 ) {
    			created.setUpper( paramUppers[ pindex ] );
    		}
    		++pindex;
    	}
    	return op;
    }

}
