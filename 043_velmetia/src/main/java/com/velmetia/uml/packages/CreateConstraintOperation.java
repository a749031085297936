package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Creates a named Constraint with an opaque-expression specification and a context namespace that
 * constrains the requested element. That element also serves to find the fallback context.
 */
public class CreateConstraintOperation
		extends
		ElementOperation<CreateConstraintOperation.CreateConstraintRequest, Constraint> {

	/**
	 * The factory implementation for this operation
	 * 
	 */
	public static final class CreateConstraintOperationFactory
			extends
			UmlCommandFactory<CreateConstraintOperation, CreateConstraintRequest> {

		/**
		 * {@inheritDoc}
		 */

		@Override
		public CreateConstraintOperation create(
				final CreateConstraintRequest descriptor) {
			return new CreateConstraintOperation(
					descriptor);
		}
	}

	/**
	 * The Request for creating a new constraint. Specifying the
	 * <code>owningNamespace</code> for the constraint is optional.
	 * 
	 */
	public static final class CreateConstraintRequest extends UmlCommandArguments {

		/**
		 * Holds the constrained element. Cannot be <code>null</code>.
		 */
		public final Element element;

		/**
		 * Holds the owningNamespace for the constraint to-be-created. May be
		 * <code>null</code>.
		 */
		public final Namespace owningNamespace;

		/**
		 * Holds the name of the created constraint.
		 */
		public final String name;

		/**
		 * 
		 * @param element
		 *            cannot be <code>null</code>
		 */
		public CreateConstraintRequest(final Element element) {
			// element is required here, because doExecute uses it to find the context when
			// owningNamespace is null.
			this.element = element;
			this.owningNamespace = null;
			this.name = null;
		}

		/**
		 * Instances this Request with the parameters:
		 * 
		 * @param element
		 * @param owningNamespace
		 * @param name
		 */
		public CreateConstraintRequest(final Element element,
				final Namespace owningNamespace, final String name) {
			this.element = element;
			this.owningNamespace = owningNamespace;
			this.name = name;
		}
	}

	/**
	 * Instances a new CreateConstraintOperation whose argument descriptor is
	 * specified.
	 * 
	 * @param descriptor
	 *            the operation descriptor
	 */
	public CreateConstraintOperation(
			final CreateConstraintRequest descriptor) {
		super("Create Constraint",
				descriptor);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor,
			final IAdaptable info) {
		final CreateConstraintRequest request = getData();

		/* Create the Constraint */
		Constraint newConstraint = UMLFactory.eINSTANCE.createConstraint();
		// Falls back to the name "constraint" when none is given.
		newConstraint.setName(request.name != null ? request.name : "constraint");
		// Without an owning namespace the context is the element's nearest package. A null element
		// fails here with a NullPointerException.
		newConstraint.setContext(request.owningNamespace != null ? request.owningNamespace
				: (Namespace) request.element.getNearestPackage());
		newConstraint.getConstrainedElements().add(request.element);
		// The specification starts as an OpaqueExpression with no name and no type.
		newConstraint.createSpecification(null, null,
				UMLPackage.eINSTANCE.getOpaqueExpression());
		setResult(newConstraint);
		return Status.OK_STATUS;
	}

}
