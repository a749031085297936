/*
 * Looks up the model element behind a text element through the context. When it is a UML Comment,
 * its body is replaced with the given text; any other element, or none, leaves the model
 * unchanged.
 */
package com.velmetia.command;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Comment;

import com.velmetia.diagrams.TextElement;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

/**
 * Sets the body text of the UML {@link Comment} behind a comment model.
 */
public class SetBodyTextCommand extends EditorCommand {

	private String bodyText;

	private final TextElement comment;

	public SetBodyTextCommand(DiagramEditor editor, TextElement comment,
			String bodyText) {
		super(EditorMessages.SetBodyTextCommand_0, editor);
		this.comment = comment;
		this.bodyText = bodyText;
	}

	@Override
	public void execute() {
		EObject object = (EObject) getContext().getElementFor(comment);
		if (object != null && object instanceof Comment) {
			Comment uComment = (Comment) object;
			uComment.setBody(bodyText);
		}
	}
}
