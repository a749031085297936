/*
 * Creates an empty UML comment that annotates the model element behind a diagram text container.
 * It places the comment on the diagram at the command's constraint and then adds it to that
 * element's owned comments.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateCommentCommand extends ElementCommand<Comment> {
	private final TextContainer target;

	public CreateCommentCommand(DiagramEditor editor, TextContainer target) {
		super(EditorMessages.CreateCommentCommand_0, editor, ElementKind.COMMENT);
		this.target = target;
	}

	@Override
	public void doExecute() {
		// The context's element for the target is cast to Element, so it must map to a UML
		// element.
		Element element = (Element) getContext().getElementFor(this.target);
		Comment comment = UMLFactory.eINSTANCE.createComment();
		comment.getAnnotatedElements().add(element);
		comment.setBody("");
		// The result is set before the comment is inserted into the diagram, and ownership is
		// added only after the bounds are applied.
		setResult(comment);
		DiagramObject diagramElement = insertIntoDiagram(comment);
		SetBoundsCommand boundsCommand = new SetBoundsCommand(diagramElement, getEditor());
		// With no constraint set, the bounds become a 0,0 rectangle of size -1 by -1.
		boundsCommand.setBounds(getConstraint());
		boundsCommand.execute();
		element.getOwnedComments().add(comment);
	}
}
