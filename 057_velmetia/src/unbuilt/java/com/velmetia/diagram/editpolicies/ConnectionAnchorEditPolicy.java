package com.velmetia.diagram.editpolicies;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.ReconnectRequest;

import com.velmetia.diagrams.util.Located;
import com.velmetia.command.SetConnectionAnchorCommand;
import com.velmetia.obf.creation.AbstractConnectionCommand;
import com.velmetia.comments.AbstractDiagramItemEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.bendpoint.AnchorMoveRequest;
import com.velmetia.obf.bendpoint.ConnectionEnd;

/**
 * The Class ConnectionAnchorEditPolicy
 */
public abstract class ConnectionAnchorEditPolicy extends GraphicalNodeEditPolicy {

	/* (non-Javadoc)
	 * @see org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy#getCommand(org.eclipse.gef.Request)
	 */
	@Override
	public Command getCommand(Request request) {
		// getType must be non-null. A "moveAnchor" request must be an AnchorMoveRequest. Every
		// other type is handled by GraphicalNodeEditPolicy.
		if (request.getType().equals("moveAnchor")) { //$NON-NLS-1$
			return createMoveAnchorCommand((AnchorMoveRequest) request);
		} else
			return super.getCommand(request);
	}
	
	/**
	 * Creates the move anchor command.
	 * 
	 * @param request the request
	 * @return the command
	 */
	protected Command createMoveAnchorCommand(AnchorMoveRequest request) {
		// The request location is turned into a model vector directly, without the toAnchorPoint
		// mapping used in createConnectionCommand.
		SetConnectionAnchorCommand command = new SetConnectionAnchorCommand(DiagramUtils.getEditorOf(getHost()), request.getTerminal(),
				DiagramUtils.toVector(request.getLocation()));
		
		command.setConnectionModel((com.velmetia.diagrams.ConnectionModel) request.getConnectionEditPart().getModel());
		return command;
	}
	
	/**
	 * Creates the execute connection command.
	 * 
	 * @param request the request
	 * @param endId the end id
	 * @return the command
	 */
	protected SetConnectionAnchorCommand createConnectionCommand(Request request, ConnectionEnd endId) {
		// Returns null unless the host is an AbstractDiagramItemEditPart, so callers must check
		// for null. The connection model is not set here.
		SetConnectionAnchorCommand command = null;
		if (getHost() instanceof AbstractDiagramItemEditPart) {
			Point location = DiagramUtils.getRequestLocation(request);
			Located anchorPoint = DiagramUtils.toDiagramPoint(((AbstractDiagramItemEditPart) getHost()).toAnchorPoint(location));
			command = new SetConnectionAnchorCommand(DiagramUtils.getEditorOf(getHost()), endId, anchorPoint);
		}
		return command;
	}

	/**
	 * registers a command for giving a reconnection command for the specified end id
	 * 
	 * @param command
	 * @param request
	 * @param endId
	 */
	protected void executeConnectionAction(AbstractConnectionCommand<?, ?> command, Request request, ConnectionEnd endId) {
		// The SOURCE command runs before the main command and the TARGET command runs after it.
		// Any other end leaves the command unchanged. The sub-command can be null.
		SetConnectionAnchorCommand subCommand = createConnectionCommand(request, endId);
		switch (endId) {
		case SOURCE:
			command.setBeforeCommand(subCommand);
			break;
		case TARGET:
			command.setAfterCommand(subCommand);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Appends a reconnect command to a compound command that is characterized by the
	 * specified request and connection end.
	 * 
	 * @param request
	 * @param connectionEnd
	 * @param command
	 * @return
	 */
	protected Command appendReconnectCommand(ReconnectRequest request, ConnectionEnd connectionEnd, Command command) {
		// If no reconnect command can be built, the given command is returned unchanged. If the
		// given command is null, the reconnect command alone is returned.
		SetConnectionAnchorCommand cmd = createConnectionCommand(request, connectionEnd);
		if (cmd == null)
			return command;
		cmd.setConnectionModel((com.velmetia.diagrams.ConnectionModel) request.getConnectionEditPart().getModel());
		if (command == null)
			return cmd;
		// The compound takes the given command's label and runs it before the reconnect.
		CompoundCommand compound = new CompoundCommand(command.getLabel());
		compound.add(command);
		compound.add(cmd);
		return compound;
	}

}
