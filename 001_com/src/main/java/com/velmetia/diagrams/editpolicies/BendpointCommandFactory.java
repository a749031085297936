/*
 * Turns bendpoint requests on one connection edit part into model commands. getCommand handles the
 * delete, relative-create and remove-all request types and returns null for any other type, so the
 * caller can fall back to its own handling. Create and move commands store a bendpoint as two
 * offsets, one from the source anchor's reference point and one from the target anchor's.
 * computeBendpointOffsets works both out in the connection's coordinate space, while
 * relative-create requests already carry them. Every command casts the stored part to
 * BaseConnectionEditPart, so the part given to the constructor must be one.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.BendpointRequest;

import com.velmetia.commands.delete.ClearBendpointsCommand;
import com.velmetia.commands.delete.RemoveBendpointCommand;
import com.velmetia.command.MoveBendpointCommand;
import com.velmetia.editor.commands.CreateBendpointCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.obf.bendpoint.RelativeBendpointRequest;

public class BendpointCommandFactory {

	private final AbstractConnectionEditPart connectionPart;

	public BendpointCommandFactory(AbstractConnectionEditPart part) {
		connectionPart = part;
	}

	public Command getCommand(Request r) {
		if ("deleteBendpoint".equals(r.getType())) {
			return getDeleteBendpointCommand((BendpointRequest) r);
		} else if ("createRelativeBendpoint".equals(r.getType())){
			return createRelativeBendpointCommand((RelativeBendpointRequest) r);
		} else if ("removeAllBends".equals(r.getType())){
			return createRemoveAllBendsCommand();
		}
		
		// Null means the type is not handled here; CustomBendpointEditPolicy then defers to its
		// superclass.
		return null;
	}

	public Command createRemoveAllBendsCommand() {
		return new ClearBendpointsCommand((BaseConnectionEditPart)connectionPart);
	}

	public Command getCreateBendpointCommand(BendpointRequest request) {
		List<Dimension> offsets = computeBendpointOffsets(request.getLocation());
		// Index 0 is the offset from the source anchor and index 1 the offset from the target
		// anchor.
		CreateBendpointCommand command = new CreateBendpointCommand((BaseConnectionEditPart) connectionPart, offsets.get(0),
				offsets.get(1), request.getIndex());
		return command;
	}

	/**
	 * Returns a two-element list holding the point minus the source reference, then the point
	 * minus the target reference. Example: with the point at (100, 50), the source reference at
	 * (20, 10) and the target reference at (180, 90), all after translation, the offsets are (80,
	 * 40) and (-80, -40).
	 */
	private List<Dimension> computeBendpointOffsets(Point p) {
		// Will contain the first and second bendpoint offsets
		List<Dimension> result = new ArrayList<Dimension>(2);
		// Connection
		Connection conn = connectionPart.getConnectionFigure();
		// Compute the bendpoint location relative to the connection
		conn.translateToRelative(p);
		// Anchor reference points
		Point sourceRef = conn.getSourceAnchor().getReferencePoint();
		Point targetRef = conn.getTargetAnchor().getReferencePoint();
		// Make them relative
		conn.translateToRelative(sourceRef);
		// All three points must be in the same relative space before subtracting, or the offsets
		// would mix absolute and relative coordinates.
		conn.translateToRelative(targetRef);
		Dimension d0 = p.getDifference(sourceRef);
		Dimension d1 = p.getDifference(targetRef);
		result.add(d0);
		result.add(d1);
		return result;
	}

	public Command createRelativeBendpointCommand(RelativeBendpointRequest request) {
		return new CreateBendpointCommand((BaseConnectionEditPart) connectionPart, request
				.getFirstRelativeDimension(), request.getSecondRelativeDimension(), request.getIndex());
	}

	public Command getDeleteBendpointCommand(BendpointRequest request) {
		RemoveBendpointCommand command = new RemoveBendpointCommand((BaseConnectionEditPart) connectionPart, request
				.getIndex());
		return command;
	}

	/**
	 * Protected rather than public; CustomBendpointEditPolicy in the same package calls it.
	 */
	protected Command getMoveBendpointCommand(BendpointRequest request) {
		List<Dimension> offsets = computeBendpointOffsets(request.getLocation());
		// Only the move command is also given the editor found from the part; create and delete
		// commands are not.
		return new MoveBendpointCommand((BaseConnectionEditPart) connectionPart, request.getIndex(), offsets
				.get(0), offsets.get(1), DiagramUtils.getEditorOf(connectionPart));
	}

}
