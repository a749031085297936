/*
 * Moves a UML comment from one owning element to another. The diagram-side comment and both owners
 * are mapped to UML objects through the editor context. The old owner is read from the comment
 * itself, so only the new owner is passed in.
 */
package com.velmetia.commands.reconnect;

import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

public class ReconnectCommentCommand
        extends EditorCommand {

    /**
     * Diagram-side comment being moved; its current owner is read from it when execute runs.
     */
    private final TextElement comment;

    /**
     * Diagram-side owner that receives the comment.
     */
    private final TextContainer newOwner;

    public ReconnectCommentCommand(DiagramEditor editor,
                                   TextElement commentModel,
                                   TextContainer newOwnerModel) {
        super(EditorMessages.ReconnectCommentCommand_0, editor);
        comment = commentModel;
        newOwner = newOwnerModel;
    }

    @Override
    public void execute() {
        // The old owner is read at execute time rather than at construction, so it reflects the
        // comment's owner at the moment the command runs.
        TextContainer oldOwner = comment.getItem();

        // The context must map the comment to a UML Comment, or this cast fails.
        Comment c = (Comment) getContext().getElementFor(comment);

        // Both owners must map to UML Elements, because only Elements hold owned comments.
        Element oldOwnerModelElement = (Element) getContext().getElementFor(oldOwner);
        Element newOwnerModelElement = (Element) getContext().getElementFor(newOwner);

        // The comment is removed from the old owner first and then added to the new one, so it
        // ends up in exactly one owner's list. If old and new owner are the same element, it is
        // taken out and put back.
        oldOwnerModelElement.getOwnedComments().remove(c);

        newOwnerModelElement.getOwnedComments().add(c);
    }

}
