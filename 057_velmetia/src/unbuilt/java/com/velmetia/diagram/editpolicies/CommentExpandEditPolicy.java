/*
 * Edit policy that answers the toggle-comment-expand request with a command that toggles its host
 * comment's expanded state; a request of that type but of the wrong class is logged as a warning
 * and handed to the superclass instead.
 */
package com.velmetia.diagram.editpolicies;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

import com.velmetia.diagrams.commands.ToggleCommentExpandCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.comments.CommentEditPart;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.requests.CommentExpandRequest;
import com.velmetia.diagram.ui.DiagramUtils;

public class CommentExpandEditPolicy extends GraphicalEditPolicy {

	@Override
	public Command getCommand(final Request request) {
		if ("toggleCommentExpand".equals(request.getType())) {
			if (request instanceof CommentExpandRequest) {
				return createCommentExpandCommand();
			} else {
				UmlLabLogger.getInstance().logWarning("GEF Command could not be created: "
					+ CommentExpandEditPolicy.class.getSimpleName() + " received an " //$NON-NLS-1$ //$NON-NLS-2$
					+ "unexpected Request instance for the request constant " + "\"" + "toggleCommentExpand" + "\"", //$NON-NLS-1$ //$NON-NLS-2$
					new RuntimeException(), new Object[0]);
			}
		}
		// Reached for every other request type and for the mismatched case above; the inherited
		// default returns null, so no command results.
		return super.getCommand(request);
	}

	/**
	 * Creates a {@link ToggleCommentExpandCommand}.
	 */
	private Command createCommentExpandCommand() {
		DiagramEditor editor= DiagramUtils.getEditorOf(getHost());
		// Throws ClassCastException if the host is not a CommentEditPart, so the policy belongs
		// only on such parts.
		CommentEditPart commentEditPart= (CommentEditPart) getHost();
		return new ToggleCommentExpandCommand(editor, commentEditPart);
	}
}
