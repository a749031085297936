/*
 * Adds a Persistency::Override entry: a new override instance is appended to the "overrides"
 * collection of the request's owner, its "overridden" field is set to the request element, and its
 * "anchor" field is set to a fresh UML Property given a Column or JoinColumns stereotype. The
 * stereotype depends on whether the overridden element is a Property that belongs to an
 * association. Feature access goes through FeatureAccessModule handlers found by stereotype name,
 * and any failure becomes an ExecutionException. Two static helpers map an applied stereotype's
 * EClass back to its UML Stereotype and list the EReferences that stand for that stereotype's
 * composite attributes.
 */
package com.velmetia.persistency.operations;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.messages.UmlLabPlugin;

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

public class CreateInformationProviderOperation extends UmlCommand<CreateInformationProviderOperation.InformationProviderRequest> {


    protected CreateInformationProviderOperation(
            InformationProviderRequest request) {
        super("CreateInformationProviderOperation", request);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info)
            throws ExecutionException, CoreException {

        try {
            FeatureAccessModule accessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
            // The cast requires "overrides" to be a collection field. A mismatch throws here and
            // is wrapped by the catch below.
            CollectionFieldHandler collection = (CollectionFieldHandler) accessModule.getClassHandler("Persistency::Overrides").getField("overrides");

            ClassHandler overrideHandler = accessModule.getClassHandler("Persistency::Override");
            FieldHandler anchorHandler = overrideHandler.getField("anchor");
            FieldHandler overriddenHandler = overrideHandler.getField("overridden");
            // The override is added to the owner before its fields are set, so it already sits in
            // the collection when overridden and anchor are written.
            Object override = overrideHandler.newInstance();
            collection.add(getData().owner, override);
            overriddenHandler.alter(override, null, null, getData().element);

            // The new property is created here and handed only to the override's anchor field.
            Property property = UMLFactory.eINSTANCE.createProperty();
            anchorHandler.alter(override, null, null, property);

            boolean isJoin = false;

            // isJoin is true only for a Property whose association is non-null. Any other Element,
            // or a plain attribute, gets Column.
            if (getData().element instanceof Property) {
                Property prop = (Property) getData().element;
                if (prop.getAssociation() != null) {
                    isJoin = true;
                }
            }

            Stereotype stereotype;
            if (isJoin) {
                stereotype = property.getApplicableStereotype("Persistency::JoinColumns");
            } else {
                stereotype = property.getApplicableStereotype("Persistency::Column");
            }
            // The stereotype is applied to the new anchor property, not to the overridden element.
            property.applyStereotype(stereotype );

            return Status.OK_STATUS;
        } catch (Exception e) {
            throw new ExecutionException("Cannot retrieve property descriptors", e);
        }

    }

    /**
     * Given an EObject that's an actual stereotype instance, return a list of EReferences
     * that represent the stereotype's stereotyped attributes.
     */
    public static Collection<EReference> collectStereotypedReferences( EObject owner ) {

        // Walks every reference of the object's EClass and keeps those whose same-named attribute
        // on the defining stereotype is a real composite part. Throws IllegalArgumentException
        // when the EClass has no stereotype definition.
        Collection<EReference> result = new ArrayList<EReference>();
        Element stereotype = findStereotypeElement( owner.eClass() );

        if ( stereotype != null && stereotype instanceof Stereotype ) {
            // getEAllReferences includes inherited references, so attributes from stereotype
            // generalizations are also considered.
            for ( Iterator<EReference> k = owner.eClass().getEAllReferences().iterator(); k.hasNext(); ) {

                EReference reference = k.next();
                // Matches the stereotype attribute by the reference's name only. The null type
                // argument places no type restriction on the lookup.
                Property property = ( ( Stereotype ) stereotype ).getAttribute( reference.getName(), null );

                if ( reference.isContainment() ) {

                    // A containment reference is kept unless it has no matching attribute, or that
                    // attribute is derived or a derived union.
                    if ( property == null || property.isDerived() || property.isDerivedUnion() ) {
                        continue;
                    }

                } else {

                    // A non-containment reference is kept only if its attribute subsets exactly
                    // one property. Subsetting two properties, or none, skips it.
                    if ( ( property == null ) || property.getSubsettedProperties().size() != 1 ) {
                        continue;
                    }

                    Property subsetted = property.getSubsettedProperties().get( 0 );

                    // That single subsetted property must have composite aggregation, so a
                    // reference subsetting a shared or plain property is skipped.
                    if ( ! AggregationKind.COMPOSITE_LITERAL.equals( subsetted.getAggregation() ) ) {
                        continue;
                    }
                }

                result.add( reference );
            }

        } else {

            // Also reached when the annotation is missing or does not hold exactly one Element
            // reference.
            throw new IllegalArgumentException( "No stereotype definition for target object -- is this a stereotype application?" );
        }

        return result;
    }

    /**
     * Given an eMetaClass that represents a UML stereotype, find the UML2 Stereotype
     * element that defines that meta construct.
     */
    private static Element findStereotypeElement( EClass stereotypeEClass ) {

        Element stereotype = null;
        // Reads the annotation stored on the EClass under the UML2 source URI. Its references
        // point back to the defining model element.
        EAnnotation annotation = stereotypeEClass.getEAnnotation( "http://www.eclipse.org/uml2/2.0.0/UML" );
        if ( annotation != null ) {
            EList<EObject> list = annotation.getReferences();
            // Accepts only exactly one referenced Element, and any other shape leaves the result
            // null.
            if ( list != null && list.size() == 1 && list.get( 0 ) instanceof Element ) {
                stereotype = ( Element ) list.get( 0 );
            }
        }
        return stereotype;
    }


    /**
     * Factory that may be used to get an instance of the CreateInformationProviderOperation
     */
    public static class CreateInformationProviderOperationFactory
            extends
            UmlCommandFactory<CreateInformationProviderOperation, InformationProviderRequest> {

        /**
         * {@inheritDoc}
         */
        @Override
        public CreateInformationProviderOperation create(InformationProviderRequest request) {
            // Each call returns a new command for the given request.
            return new CreateInformationProviderOperation(request);
        }
    }

    /**
     * The request object for the CreateInformationProviderOperation. It holds the object that receives
     * the new override and the element that is overridden.
     *
     */
    public static class InformationProviderRequest extends UmlCommandArguments {
        /**
         * The object the override is added to
         */
        private final EObject owner;

        /**
         * The element that is overridden
         */
        private final Element element;

        /**
         * Constructor for the InformationProviderRequest
         * @param owner the object the override is added to
         * @param element the element that is overridden
         */
        public InformationProviderRequest(EObject owner, Element element) {
            // Both values are stored as given and are read by doExecute through getData().
            this.owner = owner;
            this.element = element;
        }
    }
}
