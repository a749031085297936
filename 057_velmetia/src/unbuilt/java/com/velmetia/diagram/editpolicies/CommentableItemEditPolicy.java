/*
 * Answers only "toggleComment" requests, and only builds real work when the host's model is a
 * TextContainer. It then returns one compound command covering the container's attributes. Each
 * attribute gets a visibility command set to false. Attributes without a comment also get a 200 by
 * 150 size and a location stepped down and right from the host figure's top-right corner. Any
 * other host gets an unexecutable command.
 */
package com.velmetia.diagram.editpolicies;

import java.util.Iterator;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.commands.SetConstraintCommand;
import com.velmetia.diagrams.commands.SetVisualVisibilityCommand;
import com.velmetia.obf.commentrequests.ToggleCommentRequest;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * The class CommentableItemEditPolicy
 * 
 */

public class CommentableItemEditPolicy extends GraphicalEditPolicy {

	/**
	 * Role key under which hosts install this policy.
	 */
	public static final String COMMENTABLE_ITEM_EDIT_POLICY_ROLE = "commentableItemEditPolicy"; //$NON-NLS-1$

	@Override
	public Command getCommand(Request request) {
		if (request.getType() == "toggleComment") { //$NON-NLS-1$
			return createToggleCommentCommand((ToggleCommentRequest)request);
		}
		return super.getCommand(request);
	}

	private Command createToggleCommentCommand(ToggleCommentRequest request) {
		Command command = UnexecutableCommand.INSTANCE;
		if (getHost().getModel() instanceof TextContainer) {
			CompoundCommand compound = new CompoundCommand("Show comments"); //$NON-NLS-1$
			DiagramEditor editor = DiagramUtils.getEditorOf(getHost());
			// The offset grows by 20 only for attributes without a comment. The first such
			// attribute lands 20,20 from the top-right corner, the second at 40,40, and so on.
			// Commented attributes do not advance the step.
			int offset = 20;
			for (Iterator<TextElement> it = ((TextContainer)getHost().getModel()).getAttributes().iterator(); it.hasNext(); ) {
				TextElement item = it.next();				
				compound.add(new SetVisualVisibilityCommand(editor, item, false));
				if (item.getComment() == null) {
					SetConstraintCommand constraint = new SetConstraintCommand(item, editor);
					// getTopRight returns a new point, so translating it leaves the host figure's
					// bounds untouched.
					Point p = getHostFigure().getBounds().getTopRight();
					p.translate(offset,offset);
					constraint.setLocationModel(DiagramUtils.toDiagramPoint(p));
					constraint.setSizeModel(DiagramUtils.createSize(200.0,150.0));
					compound.add(constraint);
					offset += 20;
				}
			}
			return compound;
		}
		return command;
	}

	@Override
	public boolean understandsRequest(Request request) {
		if (request.getType() == "toggleComment") //$NON-NLS-1$
			return true;
		return false;
	}

}
