package com.velmetia.obf.shiftqualifier;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

public class MoveParametersCommand extends MoveElementsCommand {
	
	public static class Factory extends UmlCommand.UmlCommandFactory<MoveElementsCommand, Parameters> {
		
		/**
		 * Returns the {@link MoveElementsCommand} for {@link MoveParametersCommand}
		 * if the elements to move are {@link Parameter} and the target is an {@link Operation}. Null otherwize.
		 * @param parameters parameters
		 * @return the {@link MoveElementsCommand} for {@link MoveParametersCommand}
		 */
		@Override
		public MoveElementsCommand create(Parameters parameters) {
			// Returns null unless every element is a Parameter and the target is an Operation.
			for(EObject obj : parameters.elements) {
				if(!(obj instanceof Parameter)) {
					return null;
				}
			}
			if(parameters.target instanceof Operation) {
				return new MoveParametersCommand(parameters);
			}
			return null;
		}

	}

	public MoveParametersCommand(Parameters parameters) {
		super("Move elements to package", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		
		Operation targetPackage = (Operation) getData().target;
		
		for(EObject moved : getData().elements) {
			Parameter movedParameter = (Parameter) moved;
			// Parameters the operation already owns keep their position. Others are appended and,
			// through containment, leave their previous owner.
			if(!targetPackage.getOwnedParameters().contains(movedParameter)) {
				targetPackage.getOwnedParameters().add(movedParameter);
			}
		}
		return Status.OK_STATUS;

	}

}
