/*
 * Inserts one bendpoint into a connection's bendpoint list and removes it again on undo. The
 * bendpoint takes its start and end coordinates from the width and height of the two given
 * dimensions, and it becomes the result so that after-callbacks fire.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.comments.AbstractDiagramConnectionEditPart;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.EList;

public class CreateBendpointCommand extends AbstractDiagramCommand<EdgeGeometry, Void> {
    
    private AbstractDiagramConnectionEditPart connection;
    
    private Dimension startDimension;

    private Dimension endDimension;
    
    /**
     * Position in the bendpoint list at which the new bendpoint is inserted; any value past the
     * last position is clamped to an append.
     */
    private int index;

    public CreateBendpointCommand(AbstractDiagramConnectionEditPart connection,
            Dimension sourceBendpointDimension, Dimension targetBendpointDimension, int index) {
        
        super(EditorMessages.CreateBendpointCommand_0, DiagramUtils.getEditorOf(connection));
        
        this.connection = connection;
        this.startDimension = sourceBendpointDimension;
        this.endDimension = targetBendpointDimension;
        this.index = index;
    }
    
    @Override
    public void doExecute() {
        
        EdgeGeometry bendpoint = DiagramsFactory.eINSTANCE.createBendpoint();
        bendpoint.setStartX(startDimension.width);
        bendpoint.setStartY(startDimension.height);
        bendpoint.setEndX(endDimension.width);
        bendpoint.setEndY(endDimension.height);
        
        ConnectionModel connection = (ConnectionModel) this.connection.getModel(); 
        EList<EdgeGeometry> bendpoints = connection.getBendpoints();
        
        // With three bendpoints, index 5 becomes 3 and the point goes last, while index 1 inserts
        // it before the current second bendpoint.
        bendpoints.add(index > bendpoints.size() - 1 ? bendpoints.size() : index, bendpoint);
        
        setResult(bendpoint);
    }
    
    /**
     * Removes the bendpoint stored as result from the model of the current connection edit part;
     * if setConnection replaced that edit part after execution, the removal works on the new
     * part's list.
     */
    public void undo() {
        
        ConnectionModel connection = (ConnectionModel) this.connection.getModel();
        connection.getBendpoints().remove(getResult());
    }

    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    public AbstractDiagramConnectionEditPart getConnection() {
        return connection;
    }
    
    public void setConnection(AbstractDiagramConnectionEditPart connection) {
        this.connection = connection;
    }
}
