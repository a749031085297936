package com.velmetia.obf.shiftqualifier;

import com.velmetia.uml.packages.CreatePackagesCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.emf.util.StatusUtils;

import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Creates packages and moves the provided elements into a UML Package computed from the provided path.
 * See {@link CreatePackagesCommand} for UML Package creation details.
 */
public class MoveElementToNewPackageCommand extends ResultCommand<MoveElementToNewPackageCommand.Parameters, org.eclipse.uml2.uml.Package> {
	
	/**
	 * Factory.
	 */
	public static class Factory extends UmlCommand.UmlCommandFactory<MoveElementToNewPackageCommand, Parameters> {
		@Override
		public MoveElementToNewPackageCommand create(Parameters parameters) {
			return new MoveElementToNewPackageCommand(parameters);
		}
	}

	/**
	 * Initialization constructor.
	 * @param paramaters operation parameters
	 */
	protected MoveElementToNewPackageCommand(Parameters paramaters) {
		super("Move Element to a New Package", paramaters);
	}

	/**
	 * Parameters to create a package and move elements into that package. 
	 */
	public static class Parameters extends UmlCommand.UmlCommandArguments {

		/** elements to move. */
		public final PackageableElement[] elements;
		/** path of the package to move the elements into. */		
		public final String path;
		/** target package; used directly if its qualified name equals the path */
		public final org.eclipse.uml2.uml.Package targetPackage;

		/**
		 * Initialisation constructor.
		 * @param targetPackage the target package
		 * @param path the path of the elements package
		 * @param elements the elements to move
		 */
		public Parameters(org.eclipse.uml2.uml.Package targetPackage, String path, PackageableElement... elements) {
			this.elements = elements;
			this.path = path;
			this.targetPackage = targetPackage;
		}

	}
	
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
		// Two ticks in total: one to find or create the package and one for the move.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
		org.eclipse.uml2.uml.Package elementsPackage = null;
		IStatus packageCreationStatus = null;
		org.eclipse.uml2.uml.Package targetPackage = getData().targetPackage;
		
		// The given package is reused only when the path equals its qualified name exactly. A null
		// target always goes through package creation.
		if(targetPackage != null && getData().path.equals(targetPackage.getQualifiedName())) {
			elementsPackage = targetPackage;
			subMonitor.worked(1);
			packageCreationStatus = Status.OK_STATUS;
		} else {
			CreatePackagesCommand createPackagesCommand = null;
			CreatePackagesCommand.Config parameters = new CreatePackagesCommand.Config(getData().path, targetPackage);
			// The cast requires createOperation to return a CreatePackagesCommand for these
			// parameters.
			createPackagesCommand =  (CreatePackagesCommand) OperationExecutor.getInstance().createOperation(parameters);
			packageCreationStatus = OperationExecutor.getInstance().runOperation(createPackagesCommand, subMonitor.newChild(1), null);
			elementsPackage = createPackagesCommand.getResult();

			// With no package there is nothing to move into, so the command ends cancelled. A
			// cancelled creation also stops before any element is moved.
			if(elementsPackage == null) {
				return Status.CANCEL_STATUS;
			}
			if(packageCreationStatus.equals(Status.CANCEL_STATUS)) {
				return Status.CANCEL_STATUS;
			}
		}
		
		MoveElementsCommand.Parameters moveParameters = new MoveElementsCommand.Parameters(Arrays.asList(getData().elements), elementsPackage);
		// The cast requires createOperation to return a MoveElementsToPackageCommand for a Package
		// target.
		MoveElementsToPackageCommand moveCommand = (MoveElementsToPackageCommand) OperationExecutor.getInstance().createOperation(moveParameters);
		IStatus moveStatus = OperationExecutor.getInstance().runOperation(moveCommand, subMonitor.newChild(1), null);
		// On the reuse path, creation counts as OK, so only the move can lower the merged status.
		IStatus status = StatusUtils.mergeStatuses(packageCreationStatus, moveStatus);
		// The result is set to the destination package even when the move status is not OK.
		setResult(elementsPackage);
		return status;
	}
}
