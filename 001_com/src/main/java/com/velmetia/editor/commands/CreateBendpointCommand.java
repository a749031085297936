/*
 * Adds one bendpoint to the geometry list of the edge held by the connection's model, and takes it
 * out again on undo. The bendpoint is built as an EdgeGeometry holding a source offset and a
 * target offset.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.EList;

/**
 * Inserts one bendpoint into the edge behind the connection. The result is the new EdgeGeometry,
 * which undo depends on.
 */
public class CreateBendpointCommand extends AbstractCommand2<EdgeGeometry, Void> {
	private BaseConnectionEditPart connection;
	private Dimension sourceOffset;
	private Dimension targetOffset;
	private int index;

	/**
	 * The editor is looked up from the connection rather than passed in.
	 */
	public CreateBendpointCommand(BaseConnectionEditPart connection, Dimension sourceOffset, Dimension targetOffset, int index) {
		super(EditorMessages.CreateBendpointCommand_0, DiagramUtils.getEditorOf(connection));
		this.connection = connection;
		this.sourceOffset = sourceOffset;
		this.targetOffset = targetOffset;
		this.index = index;
	}

	@Override
	public void doExecute() {
		EdgeGeometry linkModel = DiagramsFactory.eINSTANCE.createEdgeGeometry();
		// Each Dimension's width and height are stored as the x and y of that end's offset.
		linkModel.setSourceX(sourceOffset.width);
		linkModel.setSourceY(sourceOffset.height);
		linkModel.setTargetX(targetOffset.width);
		linkModel.setTargetY(targetOffset.height);

		EList<EdgeGeometry> links = ((EdgeElement) connection.getModel()).getGeometries();
		// An index past the last position appends instead. With three geometries, index 5 inserts
		// at 3, while index 2 inserts before the current last one.
		links.add(this.index > links.size()-1 ? links.size() : this.index, linkModel);
		
		setResult(linkModel);
	}

	/**
	 * Removes the very object added by doExecute, so doExecute must have run; where that geometry
	 * sits in the list by then does not matter.
	 */
	public void undo() {
		((EdgeElement) connection.getModel()).getGeometries().remove(getResult());
	}
	
	public int getIndex() {
		return index;
	}

	/**
	 * Changing the index only affects a later doExecute; it does not move a geometry that was
	 * already added.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	public BaseConnectionEditPart getConnection() {
		return connection;
	}

	public void setConnection(BaseConnectionEditPart connection) {
		this.connection = connection;
	}
}
