/*
 * Builds GEF commands that set where a connection's ends attach on the host node, on top of the
 * standard node-connection policy. getCommand sends "moveAnchor" requests to
 * createMoveAnchorCommand and passes every other type to the superclass. createAnchorCommand turns
 * a request location into a point relative to the host and then into a diagram point. Subclasses
 * use it in one of two ways: applyAnchorChange hangs the anchor command before or after a
 * connection command, and chainReconnectCommand appends it to a reconnect command.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.ReconnectRequest;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.command.SetConnectionAnchorCommand;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.obf.bendpoint.AnchorMoveRequest;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.diagrams.util.Located;

public abstract class BaseConnectionEditPolicy extends GraphicalNodeEditPolicy {

	@Override
	public Command getCommand(Request request) {
		// Request types are matched by string value, and the cast on the next line assumes every
		// "moveAnchor" request is an AnchorMoveRequest.
		if (request.getType().equals("moveAnchor")) {
			return createMoveAnchorCommand((AnchorMoveRequest) request);
		} else {
			return super.getCommand(request);
		}
	}

	protected Command createMoveAnchorCommand(AnchorMoveRequest request) {
		SetConnectionAnchorCommand command = new SetConnectionAnchorCommand(
				DiagramUtils.getEditorOf(getHost()), request.getTerminal(), DiagramUtils.toDiagramPoint(request
						.getLocation()));
		// The edge comes from the connection part's model, so that model must be an EdgeElement or
		// the cast fails.
		command.setEdge((EdgeElement) request.getConnectionEditPart().getModel());
		return command;
	}

	protected SetConnectionAnchorCommand createAnchorCommand(Request request, ConnectionEnd connectionEnd) {
		SetConnectionAnchorCommand command = null;
		// Returns null when the host is not an AbstractModelElementEditPart, so callers must be
		// ready for a missing anchor command.
		if (getHost() instanceof AbstractModelElementEditPart) {
			Point p = DiagramUtils.getRequestLocation(request);
			p = ((AbstractModelElementEditPart) getHost()).getRelativePoint(p);
			Located loc = DiagramUtils.toDiagramPoint(p);

			command = new SetConnectionAnchorCommand(DiagramUtils.getEditorOf(getHost()), connectionEnd, loc);
		}
		return command;
	}

	protected void applyAnchorChange(ConnectionCommand<?, ?> command, Request request, ConnectionEnd connectionEnd) {
		SetConnectionAnchorCommand anchorCommand = createAnchorCommand(request, connectionEnd);
		// A source anchor is set as the command to run before the connection command, and a target
		// anchor as the one to run after it. A null result from createAnchorCommand is passed on
		// as is.
		switch (connectionEnd) {
		case SOURCE:
			command.setBeforeCommand(anchorCommand);
			break;
		case TARGET:
			command.setAfterCommand(anchorCommand);
			break;
		}
	}

	protected Command chainReconnectCommand(ReconnectRequest req, ConnectionEnd end, Command sourceTarget) {
		SetConnectionAnchorCommand command = createAnchorCommand(req, end);
		// Without an anchor command the reconnect command is returned untouched, and it may itself
		// be null.
		if (command == null) {
			return sourceTarget;
		}
		command.setEdge((EdgeElement) req.getConnectionEditPart().getModel());
		if (sourceTarget == null) {
			sourceTarget = command;
		} else {
			// Wrapping both keeps the order fixed: the reconnect runs first and the anchor change
			// second, under the reconnect command's label.
			CompoundCommand cc = new CompoundCommand(sourceTarget.getLabel());
			cc.add(sourceTarget);
			cc.add(command);
			sourceTarget = cc;
		}
		return sourceTarget;
	}
}
