package com.velmetia.obf.shiftqualifier;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

/**
 * Moves comments to a specified Element.
 * @see MoveElementToNewPackageCommand for an example of usage.
 */
public class MoveCommentCommand extends MoveElementsCommand {
	
	
	/**
	 * Factory.
	 */
	public static class Factory extends UmlCommand.UmlCommandFactory<MoveElementsCommand, Parameters> {
		
		/**
		 * Returns the {@link MoveElementsCommand} See {@link MoveCommentCommand}
		 * if the elements to move are Comments and the target is an Element. 
		 * @param parameters parameters
		 * @return the {@link MoveElementsCommand} See {@link MoveCommentCommand} if applicable
		 * @see UmlCommand.UmlCommandFactory#create(UmlCommand.UmlCommandArguments)
		 */
		@Override
		public MoveElementsCommand create(Parameters parameters) {
			// Returns null if any element is not a Comment, so a different factory can take the
			// parameters. The target type is not checked, and an empty list passes.
			for(EObject obj : parameters.elements) {
				if(!(obj instanceof Comment)) {
					return null;
				}
			}
			return new MoveCommentCommand(parameters);
		}

	}
	
	/**
	 * Constructor.
	 * @param parameters parameters
	 */
	public MoveCommentCommand(Parameters parameters) {
		super("Move comment to new element", parameters);
	}

	/**
	 * Move Comments to the Element.
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		
		Element targetOnwer = getData().target;
		
		for(EObject moved : getData().elements) {
			final Comment comment = (Comment) moved;
			// A comment is skipped if it would own itself or if the target already owns it. Adding
			// it to the containment list takes it away from its previous owner.
			if(targetOnwer != comment && !targetOnwer.getOwnedComments().contains(moved)) {
				targetOnwer.getOwnedComments().add(comment);
			}
		}
		
		return Status.OK_STATUS;

	}

}
