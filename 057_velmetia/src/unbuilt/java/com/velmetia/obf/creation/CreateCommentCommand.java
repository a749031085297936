/*
 * Creates an empty UML comment for the model element behind a text container and places it on the
 * diagram at the command's bounds. The element becomes both annotated by the comment and its
 * owner.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.commands.SetConstraintCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.editparts.ElementKind;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateCommentCommand extends AbstractElementCommand<Comment> {
    
    private final TextContainer target;
    
    public CreateCommentCommand(DiagramEditor editor, TextContainer target) {
        
        super(EditorMessages.CreateCommentCommand_0, editor, ElementKind.COMMENT);
        
        this.target = target;
    }

    @Override
    public void doExecute() {

        // The ElementKind context maps the target container to its model element, which is cast to
        // Element.
        Element modelElement = (Element) getContext().toElement(target);
        Comment comment = UMLFactory.eINSTANCE.createComment();
        comment.getAnnotatedElements().add(modelElement);
        comment.setBody("");
        // The result is set before insertIntoDiagram. The bounds are applied to the part it
        // returns before the comment is added to the element's owned comments.
        setResult(comment);
        
        DiagramObject part = insertIntoDiagram(comment);
        SetConstraintCommand constraintCommand = new SetConstraintCommand(part, getEditor());
        constraintCommand.setBounds(getBounds());
        constraintCommand.execute();
        modelElement.getOwnedComments().add(comment);
    }
}
