package com.velmetia.obf.delete;

import com.velmetia.diagrams.Bendpoint;
import com.velmetia.diagrams.BendpointModel;
import com.velmetia.diagrams.commands.EditorCommand;
import com.velmetia.comments.AbstractDiagramConnectionEditPart;
import com.velmetia.obf.logging.Logger;
import com.velmetia.diagrams.editpart.Messages;
import com.velmetia.diagrams.editparts.ModelUtil;

import org.eclipse.emf.common.util.EList;

/**
 * Deletes the {@link Bendpoint} at the given index.
 * 
 *
 */
public class DeleteBendpointCommand extends EditorCommand {

	private AbstractDiagramConnectionEditPart bendpointOwner;

	private int index;

	private Bendpoint removedBendpoint;

	/**
	 * 
	 * @param bendpointOwner
	 *            the connection editpart which carries the bendpoints.
	 * @param index
	 *            the index of the bendpoint in the connection's bendpoints list.
	 */
	public DeleteBendpointCommand(AbstractDiagramConnectionEditPart bendpointOwner, int index) {
		super(Messages.DeleteBendpointCommand_0, ModelUtil.getRelatedObjects(bendpointOwner));
		this.bendpointOwner = bendpointOwner;
		this.index = index;
	}

	@Override
	public void execute() {
		BendpointModel layer2 = (BendpointModel) bendpointOwner.getModel();
		EList<Bendpoint> bendpoints = layer2.getBendpoints();
		// Only an index below the current list size is removed; a larger index is logged and the
		// list is left untouched.
		if (bendpoints.size() > index) {
			// The removed bendpoint is kept so that undo can put it back at the same index.
			removedBendpoint = bendpoints.remove(index);

		} else {
			Logger.getInstance().log("Index out of bounds?", new IndexOutOfBoundsException());
		}
	}

	@Override
	public void undo() {
		BendpointModel layer2 = (BendpointModel) bendpointOwner.getModel();
		// Restores the bendpoint kept by execute at the index it was removed from.
		layer2.getBendpoints().add(index, removedBendpoint);
	}
}
