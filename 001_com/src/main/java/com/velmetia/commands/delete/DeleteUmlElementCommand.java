package com.velmetia.commands.delete;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.umllab.command.ConfirmedCommand;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class DeleteUmlElementCommand
        extends EditorCommand {

    private final Element element;

    public DeleteUmlElementCommand(DiagramEditor editor, Element element, String elementName) {
        super(EditorMessages.DeleteElementCommand_0 + elementName, editor);
        this.element = element;
    }

    /**
     * A null element makes this a no-op. The deletion runs through the shared command history as a
     * one-element delete without confirmation. A failed operation is rethrown unchecked, because this
     * method declares no checked exceptions.
     */
    public void execute() {
        if (element != null) {
            try {
                final CommandHistory commandHistory = CommandHistory.getInstance();
                commandHistory.execute(new ConfirmedCommand(new ConfirmedCommand.ConfirmationOption(false, new EObject[] { element })));
            } catch (OperationExecutor.OperationException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

}
