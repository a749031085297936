package com.velmetia.commands.delete;

import com.velmetia.diagrams.DiagramEdge;
import com.velmetia.diagrams.LinkModel;
import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.obf.logging.Logger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.emf.common.util.EList;

public class RemoveBendpointCommand
        extends EditorCommand {

    private BaseConnectionEditPart cep;

    private int index;

    private LinkModel removedBendpoint;

    public RemoveBendpointCommand(BaseConnectionEditPart cep, int index) {
        super(EditorMessages.DeleteBendpointCommand_0, DiagramUtils.getEditorOf(cep));
        this.cep = cep;
        this.index = index;
    }

    @Override
    public void execute() {
        EList<LinkModel> bendpoints = ((DiagramEdge) cep.getModel()).getBendpoints();
        // Only an index below the list size is removed. A larger index is logged rather than
        // thrown, so execute returns normally and removedBendpoint keeps its earlier value.
        if (bendpoints.size() > index) {
            removedBendpoint = bendpoints.remove(index);
        } else {
            Logger.getInstance().log("Index out of bounds?", new IndexOutOfBoundsException(),
                    new Object[0]);
        }
    }

    /**
     * Reinserts the point at the index it was taken from, so list order is restored. This expects
     * execute to have removed a point first.
     */
    public void undo() {
        ((DiagramEdge) cep.getModel()).getBendpoints().add(index, removedBendpoint);
    }

}
