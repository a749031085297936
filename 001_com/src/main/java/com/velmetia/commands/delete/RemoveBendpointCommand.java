/*
 * Removes the bendpoint at a given position from a connection's model and can put it back on undo.
 * The bendpoint list is read from the edit part's model, which must be an EdgeElement. execute
 * keeps the removed geometry so that undo can reinsert it at the same index.
 */
package com.velmetia.commands.delete;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.emf.common.util.EList;

public class RemoveBendpointCommand
        extends EditorCommand {

    private BaseConnectionEditPart cep;

    /**
     * Position in the edge's geometry list, fixed at construction and used by both execute and
     * undo.
     */
    private int index;

    /**
     * Filled by execute and read by undo.
     */
    private EdgeGeometry removedBendpoint;

    public RemoveBendpointCommand(BaseConnectionEditPart cep, int index) {
        super(EditorMessages.DeleteBendpointCommand_0, DiagramUtils.getEditorOf(cep));
        this.cep = cep;
        this.index = index;
    }

    @Override
    public void execute() {
        EList<EdgeGeometry> bendpoints = ((EdgeElement) cep.getModel()).getGeometries();
        // Removal happens only when the index is inside the list: with three bendpoints, index 2
        // is removed but index 3 is not. An out-of-range index is logged instead of thrown, so
        // execute still returns normally.
        if (bendpoints.size() > index) {
            removedBendpoint = bendpoints.remove(index);
        } else {
            UmlLabLogger.getInstance().log("Index out of bounds?", new IndexOutOfBoundsException(),
                    new Object[0]);
        }
    }

    /**
     * Reinserts the saved geometry at its old index, so the list order after undo matches the
     * order before execute.
     */
    public void undo() {
        ((EdgeElement) cep.getModel()).getGeometries().add(index, removedBendpoint);
    }

}
