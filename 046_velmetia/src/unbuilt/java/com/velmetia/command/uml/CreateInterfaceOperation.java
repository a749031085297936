/*
 * Creates a UML Interface with an optional name and adds it to the target package when one is
 * given. The new interface becomes the result either way. The factory builds the operation from a
 * CreateInterfaceRequest, whose null fields mean the step is skipped.
 */
package com.velmetia.command.uml;

import com.velmetia.command.AbstractResultOperation;
import com.velmetia.command.ModelOperation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateInterfaceOperation
		extends AbstractResultOperation<CreateInterfaceOperation.CreateInterfaceRequest, Interface> {

	public static class CreateInterfaceOperationFactory
			extends ModelOperation.OperationFactory<CreateInterfaceOperation, CreateInterfaceRequest> {

		@Override
		public CreateInterfaceOperation create(CreateInterfaceRequest arguments) {
			return new CreateInterfaceOperation(arguments);
		}

	}

	protected CreateInterfaceOperation(CreateInterfaceRequest arguments) {
		super("Create a new Interface", arguments); //$NON-NLS-1$
	}

	public static class CreateInterfaceRequest extends ModelOperation.Arguments {

		public final String name;

		public final org.eclipse.uml2.uml.Package targetPackage;

		public CreateInterfaceRequest(String name, org.eclipse.uml2.uml.Package targetPackage) {
			super();
			this.name = name;
			this.targetPackage = targetPackage;
		}

	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		Interface clazz = UMLFactory.eINSTANCE.createInterface();

		if (getArguments().name != null) {
			clazz.setName(getArguments().name);
		}

		// Without a target package the interface is left without a container.
		if (getArguments().targetPackage != null) {
			getArguments().targetPackage.getPackagedElements().add(clazz);
		}

		onResult(clazz);

		return Status.OK_STATUS;
	}

}
