package com.velmetia.obf.reconnect;

import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

/**
 * Reconnects the owner of the comment of {@link #commentView} to the given {@link #targetView}.
 * 
 *
 */
public class ReconnectCommentCommand extends EditorCommand {

	private final TextElement commentView;
	private final TextContainer targetView;

	/**
	 * Constructor.
	 * 
	 * @param commentView
	 *             the comment view to reconnect.
	 * @param targetView
	 *             the target view to connect to.
	 */
	public ReconnectCommentCommand(DiagramEditor editor, TextElement commentView,
		TextContainer targetView) {
		super(EditorMessages.ReconnectCommentCommand_0, editor);
		this.commentView = commentView;
		this.targetView = targetView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() {
		// The old owner is read from the view before anything changes, because the comment is
		// taken out of that element's owned comments.
		final TextContainer oldOwner = commentView.getOwner();

		final Comment comment = (Comment) getContext()
			.toModelObject(commentView);
		final Element source = (Element) getContext().toModelObject(oldOwner);
		final Element target = (Element) getContext().toModelObject(targetView);

		// Removing and then adding moves the comment between owners. Both views must map to
		// Elements, or the casts above fail.
		source.getOwnedComments().remove(comment);
		target.getOwnedComments().add(comment);
	}

}
