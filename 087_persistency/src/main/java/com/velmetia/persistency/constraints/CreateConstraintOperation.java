/*
 * Creates a UML constraint over a set of properties and marks it as a persistency primary key or
 * unique constraint. The command reads a ConstraintData holding a kind and a list of properties.
 * It checks that every property has the same owner, places the new constraint in that owner's
 * package and applies the matching stereotype. Unique constraints are also recorded in the
 * uniqueConstraints list of the owner's Persistency::Table application. Ownership, classifier and
 * profile checks report failure as an ERROR status, and problems updating the table surface as
 * ExecutionException.
 */
package com.velmetia.persistency.constraints;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateConstraintOperation extends UmlCommand<CreateConstraintOperation.ConstraintData> {
    
    /**
     * Selects which persistency stereotype doExecute applies; only UNIQUE_KEY also updates the
     * table application.
     */
    public enum ConstraintKind {
        UNIQUE_KEY,
        PRIMARY_KEY
    }
    
    /**
     * Arguments of one command run; the list is iterated in the given order, which becomes the
     * order of the constrained elements.
     */
    public static class ConstraintData extends UmlCommand.UmlCommandArguments {
        private final ConstraintKind kind;
        private final List<Property> properties;
        
        public ConstraintData(ConstraintKind kind, List<Property> properties) {
            this.kind = kind;
            this.properties = properties;
        }
    }
    
    /**
     * A factory to create the constraint operation.
     * @see UmlCommand.UmlCommandFactory
     */
    public static class CreateConstraintOperationFactory extends UmlCommand.UmlCommandFactory<CreateConstraintOperation, ConstraintData> {
		@Override
		public CreateConstraintOperation create(ConstraintData data) {
			return new CreateConstraintOperation(data);
		}
    }

    protected CreateConstraintOperation (final ConstraintData constraintData) {
        super("CreateConstraint", constraintData);
    }

    protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException,
            CoreException {
        // create and configure a new constraint
        final Constraint constraint = UMLFactory.eINSTANCE.createConstraint();
        // A literal null is set as specification, so the constraint carries no expression; only
        // its constrained elements and stereotype give it meaning.
        constraint.setSpecification(UMLFactory.eINSTANCE.createLiteralNull());
        
        // resolve the classifier all properties should be attached to
        Element attachedElement = null;
        // The first property fixes the expected owner and each later one is compared by identity.
        // For properties a and b of Customer followed by c of Order, the loop returns the error at
        // c, after a and b have already been added as constrained elements.
        for (final Property p : getData().properties) {
            if (attachedElement == null) {
                attachedElement = p.getOwner();
            } else {
                // check for identical elements
                if (p.getOwner() == attachedElement) {
                    // ok
                } else {
                    final String message = "A constraint can only be defined on properties of the same classifier.";
                    return new Status(IStatus.ERROR, "com.velmetia.umllab.persistency.ui", message);
                }
            }
            constraint.getConstrainedElements().add(p);
        }
        
        // An empty property list leaves attachedElement null, and so does an owner that is not a
        // Classifier fail this test; both end in the error below.
        if (attachedElement instanceof Classifier) {
            final Classifier classifier = (Classifier) attachedElement;
            // The constraint is owned by the classifier's package rather than the classifier, and
            // it is placed there before the stereotype lookup, which resolves applied profiles
            // through the containing package.
            classifier.getPackage().getPackagedElements().add(constraint);
            
            // add to correct list; UniqueConstraints instance and stereotype mapping
            // dependent on the kind of constraint added.	
            String constraintStereotypeName = "";
            switch (getData().kind) {
            case PRIMARY_KEY:
                constraintStereotypeName = "Persistency::PrimaryKey";
                break;
            case UNIQUE_KEY:
                constraintStereotypeName = "Persistency::UniqueConstraint";
                // Only unique constraints are recorded on the table application; a primary key
                // relies on its stereotype alone.
                addUniqueConstraint(classifier, constraint);
                break;
            default:
                throw new IllegalStateException("Unknown constraint type supplied.");
            }
            
            // A null result means the profile defining the qualified stereotype name is not
            // applied where the constraint now lives.
            final Stereotype uniqueConstraintStereotype = constraint.getApplicableStereotype(constraintStereotypeName);
            if (uniqueConstraintStereotype != null) {
                constraint.applyStereotype(uniqueConstraintStereotype);
            } else {
                final String message = "A constraint can only be defined if the sql profile is applied on the current model.";
                return new Status(IStatus.ERROR, "com.velmetia.umllab.persistency.ui", message);
            }
        } else {

            final String message = "A constraint can only be defined on properties that are children of a classifier or association.";
            return new Status(IStatus.ERROR, "com.velmetia.umllab.persistency.ui", message);
        }

        return Status.OK_STATUS;
    }
    
    /**
     * Stores the constraint in the uniqueConstraints collection of the Table application, reached
     * by stereotype and field name through the plugin's feature access module.
     */
    private void addUniqueConstraint(final Classifier classifier, final EObject constraint) throws ExecutionException {
        try {
            // ensure that the classifier has a table annotation to contain the constraint
            if (classifier.getAppliedStereotype("Persistency::Table") == null) {
                // The Table stereotype is applied first because the collection handler below
                // writes into that application.
                classifier.applyStereotype(classifier.getApplicableStereotype("Persistency::Table"));
            }
            ClassHandler tableClassHandler = 
                UmlLabPlugin.getInstance().getFeatureAccessModule().getClassHandler("Persistency::Table");
            CollectionFieldHandler constraints = 
                (CollectionFieldHandler) tableClassHandler.getField("uniqueConstraints");
            constraints.add(classifier, constraint);
        } catch (Exception e) {
            // Any failure, including a missing handler or a field that is not a collection
            // handler, reaches callers as one ExecutionException.
            throw new ExecutionException("Failed to add constraint to table.", e);
        }
    }
}
