package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates a UML Class, optionally named and optionally placed in a package, and sets it as the
 * result.
 */
public class CreateClassOperation
		extends
		ResultCommand<CreateClassOperation.CreateClassRequest, Class> {

	/**
	 * The factory for the CreateClassOperation
	 * 
	 */
	public static class CreateClassOperationFactory
			extends
			UmlCommandFactory<CreateClassOperation, CreateClassRequest> {

		/**
		 * {@inheritDoc}
		 */

		@Override
		public CreateClassOperation create(CreateClassRequest request) {
			return new CreateClassOperation(request);
		}
	}

	/**
	 * The Request for creating a new class. The name specification is optional.
	 * 
	 */
	public static class CreateClassRequest extends UmlCommandArguments {

		/**
		 * Holds the owningPackage for the class to-be-created. May be
		 * <code>null</code>.
		 */
		public final Package owningPackage;

		/**
		 * Holds the name of the created class.
		 */
		public final String name;

		/**
		 * Instances this Request with the parameters:
		 * 
		 * @param name
		 * @param owningPackage
		 */
		public CreateClassRequest(final String name, final Package owningPackage) {
			this.name = name;
			this.owningPackage = owningPackage;
		}
	}

	/**
	 * Instances a new CreateClassOperation whose argument descriptor is
	 * specified.
	 * 
	 * @param descriptor
	 *            the operation descriptor
	 */
	protected CreateClassOperation(final CreateClassRequest descriptor) {
		super(
				"Create a new Class",
				descriptor);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		final Class umlClass = UMLFactory.eINSTANCE.createClass();
		// A null name leaves the class unnamed rather than setting an empty string.
		if (getData().name != null) {
			umlClass.setName(getData().name);
		}
		// Without an owning package the class is not contained anywhere, so the result is a
		// detached element.
		if (getData().owningPackage != null) {
			getData().owningPackage.getPackagedElements().add(umlClass);
		}
		setResult(umlClass);
		return Status.OK_STATUS;
	}
}
