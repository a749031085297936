/*
 * Adds an override entry to an object's overrides collection and gives it a new anchor property
 * stereotyped as a column or as join columns. doExecute creates a Persistency::Override instance
 * through the feature access module and appends it to the target. It then sets the override's
 * overridden element and anchors a freshly created property. It chooses JoinColumns when the
 * overridden property is an association end and Column otherwise. The static
 * collectStereotypeReferences lists the EReferences of a stereotype application whose stereotype
 * attributes are stored parts, finding the stereotype through the UML2 annotation on the
 * application's EClass.
 */
package com.velmetia.persistency.constraints;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateInformationProviderOperation extends UmlCommand<CreateInformationProviderOperation.InformationProviderData> {

    protected CreateInformationProviderOperation(final InformationProviderData data) {
        super("CreateInformationProviderOperation", data);
    }
    
    protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable arg1) 
            throws ExecutionException, CoreException {
        try {
            final FeatureAccessModule featureAccess = 
                UmlLabPlugin.getInstance().getFeatureAccessModule();
            
            final ClassHandler overridesClassHandler = 
                featureAccess.getClassHandler("Persistency::Overrides");
            final CollectionFieldHandler overrides =
                (CollectionFieldHandler) overridesClassHandler.getField("overrides");
            
            final ClassHandler overrideClassHandler = 
                featureAccess.getClassHandler("Persistency::Override");
            final FieldHandler anchorField = 
                overrideClassHandler.getField("anchor");
            final FieldHandler overiddenField =
                overrideClassHandler.getField("overridden");
            
            // The override joins the target's collection before its fields are written, so it is
            // already held by the target when overridden and anchor are set.
            final Object create = overrideClassHandler.newInstance();
            overrides.add(getData().target, create);
            overiddenField.alter(create, null, null, getData().overridden);
            
            final Property property = UMLFactory.eINSTANCE.createProperty();
            // The new property becomes the anchor; the stereotype applied below is what
            // OverridesPropertySource later reads to pick the entry's category.
            anchorField.alter(create, null, null, property);
            
            // Only a Property with a non-null association counts as overriding a join column; a
            // plain attribute or any other Element kind gets Persistency::Column.
            boolean overriidesColumn = false;
            if (getData().overridden instanceof Property) {
                overriidesColumn = ((Property) getData().overridden).getAssociation() != null;
            }
            final Stereotype columnStereotype;
            if (overriidesColumn) {
                columnStereotype = 
                    property.getApplicableStereotype("Persistency::JoinColumns");
            } else {
                columnStereotype = 
                    property.getApplicableStereotype("Persistency::Column");
            }
            property.applyStereotype(columnStereotype);

            return Status.OK_STATUS;
        } catch (Exception e) {
            // Every failure, from handler lookup to stereotype application, is wrapped in one
            // ExecutionException.
            throw new ExecutionException("Cannot retrieve property descriptors", e);
        }
    }
    
    /**
     * Throws IllegalArgumentException when the target's EClass is not mapped to a Stereotype, that
     * is, when target is not a stereotype application.
     */
    public static Collection<EReference> collectStereotypeReferences(final EObject target) {
        final Collection<EReference> references = new ArrayList<EReference>();
        Element definition = getStereotypeDefinition(target.eClass());
        if (definition == null || !(definition instanceof Stereotype)) {
            throw new IllegalArgumentException("No stereotype definition for target object "
                    + "-- is this a stereotype application?");
        }
        // References are matched to stereotype attributes by name; a reference with no attribute
        // of that name is skipped in both branches.
        for (final Iterator<EReference> i = target.eClass().getEAllReferences().iterator(); i.hasNext(); ) {
            final EReference next = i.next();
            final Property property = ((Stereotype)definition).getAttribute(next.getName(), null);
            if (next.isContainment()) {
                if (property != null) {
                    // Derived and derived-union attributes hold no stored values of their own, so
                    // their containment references are left out.
                    if (property.isDerived() || property.isDerivedUnion()) {
                        continue;	// has no effect
                    }
                    references.add(next);
                }
            } else {
                // non-containment reference: only track those subsetting a composite property
                if (property != null) {
                    // A non-containment reference is kept only when its attribute subsets exactly
                    // one property and that property is composite; subsetting zero or several
                    // properties drops it.
                    if (property.getSubsettedProperties().size() == 1) {
                        Property subset = property.getSubsettedProperties().get(0);
                        if (AggregationKind.COMPOSITE_LITERAL.equals(subset.getAggregation())) {
                            references.add(next);
                        }
                    }
                }
            }
        }
        return references;
    }
    
    /**
     * Returns the single reference of the UML2 annotation on the EClass, or null when the
     * annotation is missing, holds other than exactly one reference, or that reference is not a
     * UML Element.
     */
    private static Element getStereotypeDefinition(final EClass target) {
        Element result = null;
        EAnnotation annotation = target.getEAnnotation("http://www.eclipse.org/uml2/2.0.0/UML");
        if (annotation != null) {
            EList<?> references = annotation.getReferences();
            if (references != null && references.size() == 1 && references.get(0) instanceof Element) {
                result = (Element) references.get(0);
            }
        }
        return result;
    }
    
    /**
     * Command arguments: target is the object whose overrides collection receives the new entry,
     * and overridden is the element being overridden.
     */
    public static class InformationProviderData extends UmlCommand.UmlCommandArguments {
        private final EObject target;
        private final Element overridden;
        
        public InformationProviderData(final EObject target, final Element overridden) {
            this.target = target;
            this.overridden = overridden;
        }
    }
    
    /**
     * Builds the command from its arguments; the constructor is protected, so code outside the
     * package and its subclasses obtains instances here.
     */
    public static class CreateInformationProviderOperationFactory 
            extends UmlCommand.UmlCommandFactory<CreateInformationProviderOperation, InformationProviderData> {
        
		@Override
		public CreateInformationProviderOperation create(final InformationProviderData data) {
			return new CreateInformationProviderOperation(data);
		}
    }
}
