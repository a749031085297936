package com.velmetia.obf.reconnect;

import com.velmetia.diagrams.ContainerModel;
import com.velmetia.diagrams.ModelItem;
import com.velmetia.diagrams.commands.EditorCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editpart.Messages;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

/**
 * Reconnects the owner of the comment of {@link #commentView} to the given {@link #targetView}.
 * 
 *
 */
public class ReconnectCommentCommand extends EditorCommand {

	private final ModelItem commentView;
	private final ContainerModel targetView;

	/**
	 * Constructor.
	 * 
	 * @param commentView
	 *             the comment view to reconnect.
	 * @param targetView
	 *             the target view to connect to.
	 */
	public ReconnectCommentCommand(DiagramEditor editor, ModelItem commentView,
		ContainerModel targetView) {
		super(Messages.ReconnectCommentCommand_0, editor);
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
		final ContainerModel oldOwner = commentView.getOwner();

		final Comment comment = (Comment) getMapper()
			.toModelObject(commentView);
		final Element source = (Element) getMapper().toModelObject(oldOwner);
		final Element target = (Element) getMapper().toModelObject(targetView);

		// Removing and then adding moves the comment between owners. Both views must map to
		// Elements, or the casts above fail.
		source.getOwnedComments().remove(comment);
		target.getOwnedComments().add(comment);
	}

}
