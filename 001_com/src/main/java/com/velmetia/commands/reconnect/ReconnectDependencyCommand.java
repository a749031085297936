/*
 * Reattaches one end of a UML dependency to a different element. ReconnectKindCommand picks the
 * end: the source side edits the dependency's clients and the target side edits its suppliers.
 * Each side removes the old end's model element from its list and then adds the new end's.
 */
package com.velmetia.commands.reconnect;

import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class ReconnectDependencyCommand
        extends ReconnectKindCommand {

    /**
     * Node whose model element becomes the new client or supplier; it must be a UML NamedElement.
     */
    private final OperationContainer newEnd;

    /**
     * Edge whose model element must be a UML Dependency.
     */
    private final OperationNode dependencyEdit;

    /**
     * Node whose model element is taken out of the list; if it is not in the list, the remove call
     * changes nothing.
     */
    private final OperationContainer oldEnd;

    public ReconnectDependencyCommand(DiagramEditor editor,
                                      ConnectionEnd kind,
                                      OperationContainer oldEnd,
                                      OperationContainer newEnd,
                                      OperationNode dependency) {
        super(EditorMessages.ReconnectDependencyCommand_0, editor, kind);
        this.oldEnd = oldEnd;
        this.newEnd = newEnd;
        dependencyEdit = dependency;
    }

    /**
     * Source side: the client list is edited.
     */
    @Override
    protected void executeKindOne() {
        Dependency modelDependency = (Dependency) dependencyEdit.getModelElement();

        // Remove comes before add, so reconnecting to the same element leaves it in the list once.
        // For example, clients [A] with old end A and new end B become [B].
        modelDependency.getClients().remove(oldEnd.getModelElement());
        modelDependency.getClients().add((NamedElement) newEnd.getModelElement());
    }

    /**
     * Target side: the supplier list is edited in the same order as the client case.
     */
    @Override
    protected void executeKindTwo() {
        Dependency modelDependency = (Dependency) dependencyEdit.getModelElement();

        modelDependency.getSuppliers().remove(oldEnd.getModelElement());
        // The cast requires the new end's model element to be a NamedElement.
        modelDependency.getSuppliers().add((NamedElement) newEnd.getModelElement());
    }

}
