/*
 * Builds a UML Constraint over a list of properties, checks that they share one classifier owner,
 * stores the constraint in that classifier's package and marks it with a persistency stereotype
 * chosen by the requested kind. Callers get the command from the nested factory with a
 * ConstraintRequest, and doExecute reads its kind and properties through getData(). For unique
 * keys the constraint is also appended to the "uniqueConstraints" collection of the owner's
 * Persistency::Table stereotype, which is applied first when it is absent. Failed checks come back
 * as ERROR statuses. An unknown kind throws IllegalStateException, and a failed table update
 * throws ExecutionException.
 */
package com.velmetia.persistency.operations;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.messages.UmlLabPlugin;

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

public class CreateConstraintOperation extends UmlCommand<CreateConstraintOperation.ConstraintRequest> {

    protected CreateConstraintOperation(ConstraintRequest request) {

        super("CreateConstraint", request);
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {

        Constraint constraint = UMLFactory.eINSTANCE.createConstraint();
        // Gives the constraint a specification holding only a null literal, so it carries no
        // expression yet.
        constraint.setSpecification( UMLFactory.eINSTANCE.createLiteralNull() );

        Element owner = null;

        // The first property fixes the owner, and the check is by identity. For example, a and b
        // of Customer followed by c of Order return an error when c is reached.
        for ( Property property : getData().properties ) {

            if ( owner == null ) {

                owner = property.getOwner();

            } else if ( property.getOwner() != owner ) {

                return new Status( IStatus.ERROR, "com.velmetia.umllab.persistency.ui",
                                   "A constraint can only be defined on properties of the same classifier." );
            }

            // Constrained elements keep the order of the request list.
            constraint.getConstrainedElements().add( property );

        }

        // This also covers an empty property list: owner stays null, instanceof is false, and the
        // error status is returned.
        if ( ! ( owner instanceof Classifier ) ) {

            return new Status( IStatus.ERROR, "com.velmetia.umllab.persistency.ui",
                               "A constraint can only be defined on properties that are children of a classifier or association." );
        }

        ( ( Classifier ) owner ).getPackage().getPackagedElements().add( constraint );

        String constraintStereotype;

        // Only the two enum kinds are handled, and any other kind reaches the default branch.
        switch ( getData().constraintType ) {

        case UNIQUE_KEY: constraintStereotype = "Persistency::UniqueConstraint";

            // Runs before the stereotype lookup, and an ExecutionException from it leaves
            // doExecute instead of producing a status.
            addConstraintToTable( ( Classifier ) owner, constraint );

            break;

        case PRIMARY_KEY: constraintStereotype = "Persistency::PrimaryKey";

            break;

        default:

            throw new IllegalStateException( "Unknown constraint type supplied." );
        }

        // Looked up by qualified name on the constraint. The result is null when the profile
        // defining it is not applied, which selects the error branch below.
        Stereotype stereotype = constraint.getApplicableStereotype( constraintStereotype );

        if ( stereotype != null ) {

            constraint.applyStereotype( stereotype );

            return Status.OK_STATUS;

        } else {

            return new Status( IStatus.ERROR, "com.velmetia.umllab.persistency.ui",
                               "A constraint can only be defined if the sql profile is applied on the current model." );
        }
    }

    /**
     * Wraps any exception from the stereotype and handler calls in one ExecutionException, so
     * callers see a single failure type.
     */
    private void addConstraintToTable( Classifier table, EObject constraint ) throws ExecutionException {

        try {
            ClassHandler tableStereotypeHandler;
            FieldHandler uniqueConstraintsFieldHandler;

            // Applies Table only when it is not yet applied, so a second unique constraint on the
            // same classifier reuses the existing application.
            if ( table.getAppliedStereotype( "Persistency::Table" ) == null ) {

                //apply the table stereotype
                Stereotype tableStereotype = table.getApplicableStereotype( "Persistency::Table" );
                table.applyStereotype( tableStereotype );
            }

            // The handler is found by the stereotype's qualified name through the plugin's feature
            // access module.
            tableStereotypeHandler = UmlLabPlugin.getInstance().getFeatureAccessModule().getClassHandler(
                                         "Persistency::Table" );

            // The cast below requires this field to be a collection field. A different handler
            // type fails with ClassCastException, which is wrapped above.
            uniqueConstraintsFieldHandler = tableStereotypeHandler.getField( "uniqueConstraints" );

            ( ( CollectionFieldHandler ) uniqueConstraintsFieldHandler ).add( table, constraint );

        } catch ( Exception e ) {

            throw new ExecutionException( "Failed to add constraint to table.", e );
        }
    }

    /**
     * Creates the command from a request, since the command's constructor is protected.
     */
    public static class CreateConstraintOperationFactory extends UmlCommandFactory<CreateConstraintOperation, ConstraintRequest> {

        @Override public CreateConstraintOperation create( ConstraintRequest request ) {

            return new CreateConstraintOperation( request );
        }
    }

    /**
     * Holds the constraint kind and the properties to constrain. The enclosing class reads the
     * private fields directly.
     */
    public static class ConstraintRequest extends UmlCommandArguments {

        private final ConstraintType constraintType;
        private final List<Property> properties;

        public ConstraintRequest( ConstraintType constraintType, List<Property> properties ) {

            this.constraintType = constraintType;
            this.properties = properties;
        }
    }

    /**
     * The kind of database constraint to create.
     */
    public enum ConstraintType {

        UNIQUE_KEY,
        PRIMARY_KEY
    }
}
