package com.velmetia.obf.delete;

import com.velmetia.diagrams.BendpointModel;
import com.velmetia.command.EditorCommand;
import com.velmetia.comments.AbstractDiagramConnectionEditPart;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * This command removes all bendpoints of the given connection.
 * 
 *
 */
public class DeleteAllBendpointsCommand extends EditorCommand {

	private AbstractDiagramConnectionEditPart bendpointOwner;

	/**
	 * 
	 * @param bendpointOwner
	 *            the connection editpart which carries the bendpoints.
	 */
	public DeleteAllBendpointsCommand(AbstractDiagramConnectionEditPart bendpointOwner) {
		super(EditorMessages.DeleteAllBendpointsCommand_0, DiagramUtils.getEditorOf(bendpointOwner));
		this.bendpointOwner = bendpointOwner;
	}

	@Override
	public void execute() {
		// The edit part's model must be a BendpointModel; any other model type fails this cast
		// with a ClassCastException.
		BendpointModel layer2 = (BendpointModel) bendpointOwner.getModel();
		// Clearing a list that is already empty leaves the connection unchanged.
		layer2.getBendpoints().clear();
	}
}
