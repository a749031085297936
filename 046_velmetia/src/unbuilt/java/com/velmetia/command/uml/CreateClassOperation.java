/*
 * Creates a UML Class with an optional name and, when a target package is given, adds it to that
 * package's packaged elements. The class becomes the result whether or not it was placed. The
 * factory builds the operation from a CreateClassRequest, whose null fields mean the step is
 * skipped.
 */
package com.velmetia.command.uml;

import com.velmetia.command.AbstractResultOperation;
import com.velmetia.command.ModelOperation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateClassOperation
		extends AbstractResultOperation<CreateClassOperation.CreateClassRequest, org.eclipse.uml2.uml.Class> {

	public static class CreateClassOperationFactory extends
			ModelOperation.OperationFactory<CreateClassOperation, CreateClassRequest> {

		@Override
		public CreateClassOperation create(CreateClassRequest arguments) {
			return new CreateClassOperation(arguments);
		}

	}

	protected CreateClassOperation(CreateClassRequest arguments) {
		super("Create a new Class", arguments); //$NON-NLS-1$
	}

	public static class CreateClassRequest extends ModelOperation.Arguments {
		public final String name;

		public final org.eclipse.uml2.uml.Package targetPackage;

		public CreateClassRequest(String name, org.eclipse.uml2.uml.Package targetPackage) {
			super();
			this.name = name;
			this.targetPackage = targetPackage;
		}

	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		org.eclipse.uml2.uml.Class clazz = UMLFactory.eINSTANCE.createClass();

		if (getArguments().name != null) {
			clazz.setName(getArguments().name);
		}

		// With no target package the class is left without a container.
		if (getArguments().targetPackage != null) {
			getArguments().targetPackage.getPackagedElements().add(clazz);
		}

		onResult(clazz);

		return Status.OK_STATUS;
	}

}
