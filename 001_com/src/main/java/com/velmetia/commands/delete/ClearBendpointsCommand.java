package com.velmetia.commands.delete;

import com.velmetia.diagrams.DiagramEdge;
import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

public class ClearBendpointsCommand
        extends EditorCommand {

    private BaseConnectionEditPart cep;

    public ClearBendpointsCommand(BaseConnectionEditPart cep) {
        super(EditorMessages.DeleteAllBendpointsCommand_0, DiagramUtils.getEditorOf(cep));
        this.cep = cep;
    }

    /**
     * Clears the edge's bendpoint list in place. The cast requires the edit part's model to be a
     * DiagramEdge.
     */
    @Override
    public void execute() {
        ((DiagramEdge) cep.getModel()).getBendpoints().clear();
    }

}
