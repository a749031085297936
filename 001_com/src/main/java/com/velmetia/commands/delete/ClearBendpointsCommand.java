package com.velmetia.commands.delete;

import com.velmetia.diagrams.EdgeElement;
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
     * EdgeElement.
     */
    @Override
    public void execute() {
        ((EdgeElement) cep.getModel()).getGeometries().clear();
    }

}
