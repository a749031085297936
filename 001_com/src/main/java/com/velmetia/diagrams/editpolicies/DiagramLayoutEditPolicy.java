package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

import com.velmetia.diagrams.TextContainer;
import com.velmetia.command.SelectVisualElementCommand;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.editor.commands.CreateCommentCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementKind;

/**
 * Supports only creating comments; moving children yields no command.
 */
public class DiagramLayoutEditPolicy
		extends LayoutEditPolicy {

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new SelectionHandlesEditPolicy();
	}

	/**
	 * Only a comment dropped on a TextContainer host adds commands. For anything else the compound
	 * stays empty, and unwrap returns a command that cannot execute.
	 */
	protected Command getCreateCommand(CreateRequest request) {
		CompoundCommand compound = new CompoundCommand();
		DiagramEditor editor = DiagramUtils.getEditorOf(this.getHost());
		Object elementKind = request.getNewObjectType();
		if (ElementKind.COMMENT.equals(elementKind)) {
			if(this.getHost().getModel() instanceof TextContainer) {
				TextContainer node = (TextContainer) this.getHost().getModel();
				compound.add(new SetVisibilityCommand(editor, node, false));

				// compute the bounds of the comment
				Rectangle commentBounds = new Rectangle(getHostFigure().getBounds().getTopRight(), new Dimension(150, 80));

				// add some padding between the annotated node and the
				// comment
				commentBounds.translate(10, -commentBounds.height / 2);

				// add the command that creates the comment
	      CreateCommentCommand command = new CreateCommentCommand(editor, node);
        command.setConstraint(commentBounds);
        // the sub-command that sets the comment target to invisible ...
        command.addListener(new SetVisibilityCommand(editor, false));
        // ... and the sub-command that selects the new comment
        command.addListener(new SelectVisualElementCommand(editor));
        compound.add(command);
			}
		}
		return compound.unwrap();
	}
 
	@Override
	protected Command getMoveChildrenCommand(Request request) {
		return null;
	}
}
