/*
 * Deletes one diagram model object by detaching it from whatever holds it with EMF's
 * EcoreUtil.remove. A null object is rejected in the constructor, so execute always has an object
 * to remove.
 */
package com.velmetia.commands.delete;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class DeleteModelElementCommand
        extends EditorCommand {

    /**
     * Set once in the constructor and never null, because the constructor rejects null.
     */
    private final DiagramObject modelElement;

    public DeleteModelElementCommand(DiagramEditor editor,
                                     DiagramObject modelElement,
                                     String elementName) {
        // The command label is the shared delete message with the element name appended, e.g. the
        // message followed by "Customer".
        super(EditorMessages.DeleteElementCommand_0 + elementName, editor);
        if (modelElement == null) {
            throw new IllegalArgumentException("cannot delete null");
        }
        this.modelElement = modelElement;
    }

    public void execute() {
        // EcoreUtil.remove takes the object out of its containing feature, or out of its
        // resource's contents when it is a root object.
        EcoreUtil.remove(modelElement);
    }

}
