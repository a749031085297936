package com.velmetia.obf.shiftqualifier;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Profile;

/**
 * Moves UML Model elements to a specified UML Package.
 * @see MoveElementToNewPackageCommand for an example of usage.
 */
public class MoveElementsToPackageCommand extends MoveElementsCommand {
	
	/**
	 * Factory
	 */
	public static class Factory extends UmlCommand.UmlCommandFactory<MoveElementsCommand, Parameters> {
		
		/**
		 * Returns the {@link MoveElementsCommand} for {@link MoveElementsToPackageCommand}
		 * if the elements to move are {@link PackageableElement}s other than {@link Model}s or {@link Profile}s and the target is a {@link org.eclipse.uml2.uml.Package}. Null otherwize.
		 * @param parameters parameters
		 * @return the {@link MoveElementsCommand} for {@link MoveElementsToPackageCommand}
		 * @see UmlCommand.UmlCommandFactory#create(UmlCommand.UmlCommandArguments)
		 */
		@Override
		public MoveElementsCommand create(Parameters parameters) {
			// Rejects anything that is not packageable. Models and Profiles are rejected too, even
			// though they are packageable. Any rejection returns null.
			for(EObject obj : parameters.elements) {
				if(!(obj instanceof PackageableElement)) {
					return null;
				}
				if(obj instanceof Model || obj instanceof Profile) {
					return null;
				}
				
			}
			if(parameters.target instanceof org.eclipse.uml2.uml.Package) {
				return new MoveElementsToPackageCommand(parameters);
			}
			return null;
		}

	}
	
	/**
	 * Constructor
	 * @param parameters parameters
	 */
	public MoveElementsToPackageCommand(Parameters parameters) {
		super("Move Elements to Package", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		
		org.eclipse.uml2.uml.Package targetPackage = (org.eclipse.uml2.uml.Package) getData().target;
		
		for(EObject moved : getData().elements) {
			PackageableElement movedPackageableElement = (PackageableElement) moved;
			// An element is skipped if it is the target itself or one of the target's enclosing
			// packages, since moving it would put a package inside its own contents. For example,
			// moving A into A::B is skipped because A owns B.
			if(targetPackage != movedPackageableElement && !targetPackage.allOwningPackages().contains(movedPackageableElement)) {
				targetPackage.getPackagedElements().add(movedPackageableElement);
			}
		}

		return Status.OK_STATUS;
	}

}
