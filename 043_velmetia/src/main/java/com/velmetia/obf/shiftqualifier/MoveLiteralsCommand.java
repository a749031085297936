package com.velmetia.obf.shiftqualifier;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;

/**
 * Moves enumeration literals to a specified enumeration.
 * @see MoveElementToNewPackageCommand for an example of usage.
 */
public class MoveLiteralsCommand extends MoveElementsCommand {
	
	/**
	 * Factory.
	 */
	public static class Factory extends UmlCommand.UmlCommandFactory<MoveElementsCommand, Parameters> {
		
		/**
		 * Returns the {@link MoveElementsCommand} for {@link MoveLiteralsCommand}
		 * if the elements to move are {@link EnumerationLiteral}s and the target of type {@link Enumeration}. Null otherwize.
		 * @param parameters parameters
		 * @return the {@link MoveElementsCommand} for {@link MoveLiteralsCommand}
		 * @see UmlCommand.UmlCommandFactory#create(UmlCommand.UmlCommandArguments)
		 */
		@Override
		public MoveElementsCommand create(Parameters parameters) {
			// Returns null unless every element is an EnumerationLiteral and the target is an
			// Enumeration. An empty element list with an Enumeration target still produces a
			// command.
			for(EObject obj : parameters.elements) {
				if(!(obj instanceof EnumerationLiteral)) {
					return null;
				}
			}
			if(parameters.target instanceof Enumeration) {
				return new MoveLiteralsCommand(parameters);
			}
			return null;
		}

	}
	
	/**
	 * Constructor.
	 * @param parameters parameters
	 */
	public MoveLiteralsCommand(Parameters parameters) {
		super("Move elements to package", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		
		Enumeration targetPackage = (Enumeration) getData().target;
		
		for(EObject moved : getData().elements) {
			EnumerationLiteral movedEnumLiteral = (EnumerationLiteral) moved;
			// Literals the target already owns stay where they are and are not moved to the end.
			// Other literals are appended and, through containment, leave their former
			// enumeration.
			if(!targetPackage.getOwnedLiterals().contains(movedEnumLiteral)) {
				targetPackage.getOwnedLiterals().add(movedEnumLiteral);
			}
		}
		return Status.OK_STATUS;

	}

}
