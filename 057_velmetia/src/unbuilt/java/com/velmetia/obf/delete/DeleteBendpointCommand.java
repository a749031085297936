/*
 * Removes one bendpoint from a connection's BendpointModel by index and keeps the removed object,
 * so that undo can put it back at the same position in the owner's bendpoint list.
 */
package com.velmetia.obf.delete;

import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagrams.BendpointModel;
import com.velmetia.command.EditorCommand;
import com.velmetia.comments.AbstractDiagramConnectionEditPart;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.emf.common.util.EList;

/**
 * Deletes the {@link EdgeGeometry} at the given index.
 * 
 *
 */
public class DeleteBendpointCommand extends EditorCommand {

	private AbstractDiagramConnectionEditPart bendpointOwner;

	private int index;

	/**
	 * Filled by execute when the removal happens; undo reinserts this object.
	 */
	private EdgeGeometry removedBendpoint;

	/**
	 * 
	 * @param bendpointOwner
	 *            the connection editpart which carries the bendpoints.
	 * @param index
	 *            the index of the bendpoint in the connection's bendpoints list.
	 */
	public DeleteBendpointCommand(AbstractDiagramConnectionEditPart bendpointOwner, int index) {
		super(EditorMessages.DeleteBendpointCommand_0, DiagramUtils.getEditorOf(bendpointOwner));
		this.bendpointOwner = bendpointOwner;
		this.index = index;
	}

	@Override
	public void execute() {
		BendpointModel layer2 = (BendpointModel) bendpointOwner.getModel();
		EList<EdgeGeometry> bendpoints = layer2.getBendpoints();
		// Guards the index: with three bendpoints, index 2 removes the last one, while index 3
		// only logs an IndexOutOfBoundsException and leaves the list unchanged.
		if (bendpoints.size() > index) {
			removedBendpoint = bendpoints.remove(index);

		} else {
			UmlLabLogger.getInstance().log("Index out of bounds?", new IndexOutOfBoundsException());
		}
	}

	@Override
	public void undo() {
		BendpointModel layer2 = (BendpointModel) bendpointOwner.getModel();
		// Inserting at the stored index restores the former order, because the items after it
		// shift back by one.
		layer2.getBendpoints().add(index, removedBendpoint);
	}
}
