package com.velmetia.diagram.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.BendpointRequest;

import com.velmetia.obf.delete.DeleteAllBendpointsCommand;
import com.velmetia.obf.delete.DeleteBendpointCommand;
import com.velmetia.obf.commands.MoveBendpointCommand;
import com.velmetia.obf.creation.CreateBendpointCommand;
import com.velmetia.comments.AbstractDiagramConnectionEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.requests.RelativeBendpointRequest;

/**
 * The Class BendpointCommandFactory
 * 
 */
public class BendpointCommandFactory {

	/** The connection part. */
	private final AbstractConnectionEditPart connectionPart;
	
	/**
	 * Instantiates a new bendpoint command factory.
	 * 
	 * @param connectionPart the source
	 */
	public BendpointCommandFactory(AbstractConnectionEditPart connectionPart) {
		this.connectionPart = connectionPart;
	}
	
	/**
	 * Returns the command for delete, relative create and remove-all bendpoint requests, or null for other requests.
	 */
	public Command getCommand(Request request) {
		// Unknown request types give null so the caller can fall back to its own handling. Each
		// handled type must arrive as the cast request class.
		if ("deleteBendpoint".equals(request.getType())) { //$NON-NLS-1$
			return getDeleteBendpointCommand((BendpointRequest) request);
		} else if ("createRelativeBendpoint".equals(request.getType())) { //$NON-NLS-1$
			return createRelativeBendpointCommand((RelativeBendpointRequest) request);
		} else if ("removeAllBends".equals(request.getType())) { //$NON-NLS-1$
			return createRemoveAllBendsCommand();
		}
		return null;
	}
	
	/**
	 * Creates a command that removes all bendpoints of the connection.
	 */
	public Command createRemoveAllBendsCommand() {
		// This and every other command here require the connection part to be an
		// AbstractDiagramConnectionEditPart.
		return new DeleteAllBendpointsCommand((AbstractDiagramConnectionEditPart)connectionPart);
	}
	
	/**
	 * Gets the creates the bendpoint command.
	 * 
	 * @param request the request
	 * @return the creates the bendpoint command
	 */
	public Command getCreateBendpointCommand(BendpointRequest request) {
		// The first dimension is relative to the source anchor and the second to the target
		// anchor.
		List<Dimension> dimensions = computeBendpointDimensions(request.getLocation());
		return new CreateBendpointCommand((AbstractDiagramConnectionEditPart)connectionPart, dimensions.get(0), dimensions.get(1), request.getIndex());
	}

	/**
	 * Compute bendpoint dimensions.
	 * 
	 * @param point the absolute location where a bendpoint should be inserted.
	 * @return A list of two dimensions relative to source and target anchor location
	 */
	private List<Dimension> computeBendpointDimensions(Point point) {
		List<Dimension> result = new ArrayList<Dimension>(2);
		Connection connectionFigure = connectionPart.getConnectionFigure();
		// translateToRelative changes its argument in place, so the point passed in is modified.
		connectionFigure.translateToRelative(point);
		//calculate "Dimension" values from absolute coordinates
		
		//get absolute source location
		Point sourceLocation = connectionFigure.getSourceAnchor().getReferencePoint();
		//get absolute target location
		Point targetLocation = connectionFigure.getTargetAnchor().getReferencePoint();
		
		//calculate relative bendpoint
		connectionFigure.translateToRelative(sourceLocation);
		connectionFigure.translateToRelative(targetLocation);
		// Example: point (150,80), source (100,50), target (300,200) give d1 = (50,30) and d2 =
		// (-150,-120).
		Dimension d1 = point.getDifference(sourceLocation);
		Dimension d2 = point.getDifference(targetLocation);
		result.add(d1);
		result.add(d2);
		return result;
	}

	/**
	 * Creates the relative bendpoint command.
	 * 
	 * @param request the request
	 * @return the command
	 */
	public Command createRelativeBendpointCommand(RelativeBendpointRequest request) {
		// The request's dimensions are used as they are, with no coordinate conversion.
		return new CreateBendpointCommand((AbstractDiagramConnectionEditPart)connectionPart, request.getFirstDimension(), request.getSecondDimension(), request.getIndex());
	}

	/**
	 * Gets the delete bendpoint command.
	 * 
	 * @param request the request
	 * @return the delete bendpoint command
	 */
	public Command getDeleteBendpointCommand(BendpointRequest request) {
		return new DeleteBendpointCommand((AbstractDiagramConnectionEditPart)connectionPart, request.getIndex());
	}
	
	/**
	 * Gets the move bendpoint command.
	 * 
	 * @param request the request
	 * @return the move bendpoint command
	 */
	protected Command getMoveBendpointCommand(BendpointRequest request) {
		// Uses the same source and target offsets as creation. The index selects which bendpoint
		// moves.
		List<Dimension> dimensions = computeBendpointDimensions(request.getLocation());
		return new MoveBendpointCommand((AbstractDiagramConnectionEditPart)connectionPart, request.getIndex(), dimensions.get(0), dimensions.get(1), DiagramUtils.getEditorOf(connectionPart));
	}
}
