/*
 * Creates a UML Constraint on one element and places it in either an explicit namespace or the
 * element's nearest package. It gives the constraint an empty OpaqueExpression specification and
 * publishes it as the result through ElementOperation's onResult.
 */
package com.velmetia.command.uml;

import com.velmetia.command.ModelOperation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class CreateConstraintOperation
		extends ElementOperation<CreateConstraintOperation.CreateConstraintRequest, Constraint> {

	public static final class CreateConstraintOperationFactory extends
			ModelOperation.OperationFactory<CreateConstraintOperation, CreateConstraintRequest> {

		@Override
		public CreateConstraintOperation create(final CreateConstraintRequest arguments) {
			return new CreateConstraintOperation(arguments);
		}

	}

	public static final class CreateConstraintRequest extends ModelOperation.Arguments {

		public final Element element;

		public final Namespace namespace;

		public final String name;

		/**
		 * Element-only form: the name then defaults to "constraint" and the context to the
		 * element's nearest package.
		 */
		public CreateConstraintRequest(final Element element) {
			super();

			this.element = element;
			this.namespace = null;
			this.name = null;
		}

		public CreateConstraintRequest(final Element element, final Namespace namespace, final String name) {
			this.element = element;
			this.namespace = namespace;
			this.name = name;
		}

	}

	public CreateConstraintOperation(final CreateConstraintRequest arguments) {
		super("Create Constraint", arguments); //$NON-NLS-1$
	}

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info) {
		final CreateConstraintRequest createConstraint = getArguments();

		final Constraint constraint = UMLFactory.eINSTANCE.createConstraint();
		constraint.setName(createConstraint.name != null ? createConstraint.name : "constraint"); //$NON-NLS-1$

		// Without a namespace, the element's nearest package becomes the context. An element that
		// sits in no package therefore gives the constraint a null context.
		constraint.setContext(
				(createConstraint.namespace != null) ? createConstraint.namespace : (Namespace) createConstraint.element
						.getNearestPackage());
		constraint.getConstrainedElements().add(createConstraint.element);
		// The specification gets a null name and a null type; the EClass argument makes it an
		// OpaqueExpression.
		constraint.createSpecification(null, null, UMLPackage.eINSTANCE.getOpaqueExpression());

		onResult(constraint);

		return Status.OK_STATUS;
	}

}
