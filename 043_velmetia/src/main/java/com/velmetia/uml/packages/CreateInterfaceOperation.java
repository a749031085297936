package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates a UML Interface, optionally named and placed in a package, and sets it as the result.
 */
public class CreateInterfaceOperation
		extends
		ResultCommand<CreateInterfaceOperation.CreateInterfaceRequest, Interface> {

	/**
	 * The factory for the CreateInterfaceOperation
	 * 
	 */
	public static class CreateInterfaceOperationFactory
			extends
			UmlCommandFactory<CreateInterfaceOperation, CreateInterfaceRequest> {

		/**
		 * {@inheritDoc}
		 */

		@Override
		public CreateInterfaceOperation create(CreateInterfaceRequest request) {
			return new CreateInterfaceOperation(request);
		}
	}

	/**
	 * The Request for creating a new interface. The name specification is
	 * optional.
	 * 
	 */
	public static class CreateInterfaceRequest extends UmlCommandArguments {

		/**
		 * Holds the owningPackage for the interface to-be-created. May be
		 * <code>null</code>.
		 */
		public final Package owningPackage;

		/**
		 * Holds the name of the created interface.
		 */
		public final String name;

		/**
		 * Instances this Request with the parameters:
		 * 
		 * @param name
		 * @param owningPackage
		 */
		public CreateInterfaceRequest(final String name, final Package owningPackage) {
			this.name = name;
			this.owningPackage = owningPackage;
		}
	}

	/**
	 * Instances a new CreateInterfaceOperation whose argument descriptor is
	 * specified.
	 * 
	 * @param descriptor
	 *            the operation descriptor
	 */
	protected CreateInterfaceOperation(final CreateInterfaceRequest descriptor) {
		super(
				"Create a new Interface",
				descriptor);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		final Interface umlInterface = UMLFactory.eINSTANCE.createInterface();
		// A null name leaves the interface unnamed, and no empty string is set.
		if (getData().name != null) {
			umlInterface.setName(getData().name);
		}
		// Without an owning package the interface is not contained anywhere, so the result is
		// detached.
		if (getData().owningPackage != null) {
			getData().owningPackage.getPackagedElements().add(umlInterface);
		}
		setResult(umlInterface);
		return Status.OK_STATUS;
	}
}
