package com.velmetia.commands.reconnect;

import com.velmetia.diagrams.DependencyEditModel;
import com.velmetia.diagrams.EndModel;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class ReconnectDependencyCommand
        extends ReconnectKindCommand {

    private final EndModel newEnd;

    private final DependencyEditModel dependencyEdit;

    private final EndModel oldEnd;

    public ReconnectDependencyCommand(DiagramEditor editor,
                                      ConnectionEnd kind,
                                      EndModel oldEnd,
                                      EndModel newEnd,
                                      DependencyEditModel dependency) {
        super(EditorMessages.ReconnectDependencyCommand_0, editor, kind);
        this.oldEnd = oldEnd;
        this.newEnd = newEnd;
        dependencyEdit = dependency;
    }

    /**
     * Source end: the old element is swapped for the new one among the dependency's clients. The
     * new element is appended rather than put back at the old position.
     */
    @Override
    protected void executeKindOne() {
        Dependency modelDependency = (Dependency) dependencyEdit.getModelElement();

        modelDependency.getClients().remove(oldEnd.getModelElement());
        modelDependency.getClients().add((NamedElement) newEnd.getModelElement());
    }

    /**
     * Target end: the same swap among the suppliers. The new end's model element must be a
     * NamedElement, or the cast throws.
     */
    @Override
    protected void executeKindTwo() {
        Dependency modelDependency = (Dependency) dependencyEdit.getModelElement();

        modelDependency.getSuppliers().remove(oldEnd.getModelElement());
        modelDependency.getSuppliers().add((NamedElement) newEnd.getModelElement());
    }

}
