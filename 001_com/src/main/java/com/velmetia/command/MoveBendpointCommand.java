package com.velmetia.command;

import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagrams.editor.EditorMessages;

/**
 * Moves the bendpoint at the given index of a connection by setting its
 * source and target offsets.
 */
public class MoveBendpointCommand extends EditorCommand {

	private int index;
	private BaseConnectionEditPart connectionPart;

	private EdgeGeometry connection;
	private final Dimension newSource, newTarget;
	private Dimension oldSource, oldTarget;

	public MoveBendpointCommand(BaseConnectionEditPart connectionPart,
			int index, Dimension newSource, Dimension newTarget,
			DiagramEditor editor) {
		super(EditorMessages.MoveBendpointCommand_0, editor);
		this.connectionPart = connectionPart;
		this.index = index;
		this.newSource = newSource;
		this.newTarget = newTarget;
	}

	@Override
	public void execute() {
		// The index selects a EdgeGeometry in the edge's bendpoint list, and an index out of range
		// throws IndexOutOfBoundsException. Width holds x and height holds y.
		connection = (EdgeGeometry) ((List) ((EdgeElement) connectionPart.getModel()).getGeometries()).get(index);
		// The old offsets are captured before they are overwritten, so undo can restore them.
		oldSource = new Dimension(connection.getSourceX(), connection
				.getSourceY());
		oldTarget = new Dimension(connection.getTargetX(), connection
				.getTargetY());

		connection.setSourceX(newSource.width);
		connection.setSourceY(newSource.height);
		connection.setTargetX(newTarget.width);
		connection.setTargetY(newTarget.height);
	}

	/**
	 * Valid only after execute, which sets connection and the old offsets.
	 */
	public void undo() {
		connection.setSourceX(oldSource.width);
		connection.setSourceY(oldSource.height);
		connection.setTargetX(oldTarget.width);
		connection.setTargetY(oldTarget.height);
	}

}
