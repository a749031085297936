/*
 * Handles reconnecting existing connections and declines to create new ones, since both creation
 * hooks return null. Moving a source end produces an anchor command only when the host already is
 * that connection's source. Moving a target end builds a compound command. It holds a comment
 * reconnection, added when a comment connection is dropped on a text container, followed by the
 * anchor command for the target end.
 */
package com.velmetia.diagram.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

import com.velmetia.diagrams.CommentConnection;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.command.SetConnectionAnchorCommand;
import com.velmetia.obf.reconnect.ReconnectCommentCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.bendpoint.ConnectionEnd;

/**
 * The Class ConnectionReconnectEditPolicy
 */
public class ConnectionReconnectEditPolicy extends ConnectionAnchorEditPolicy {

	@Override
	protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
		return null;
	}

	@Override
	protected Command getConnectionCreateCommand(CreateConnectionRequest request) {
		return null;
	}

	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		AbstractConnectionEditPart connection = (AbstractConnectionEditPart) request.getConnectionEditPart();
		request.getTarget();
		DiagramEditor editor = DiagramUtils.getEditorOf(getHost());
		SetConnectionAnchorCommand command = null;
		// A source end dropped on a different node returns null, so no command is offered for that
		// drop.
		if (connection.getSource() == getHost()) {
			command = createConnectionCommand(request, ConnectionEnd.SOURCE);
			if (command != null)
				command.setConnectionModel((com.velmetia.diagrams.ConnectionModel) connection.getModel());
		}
		return command;
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		AbstractConnectionEditPart connection = (AbstractConnectionEditPart) request.getConnectionEditPart();
		EditPart target = request.getTarget();
		// The compound stays empty when the connection is not a comment connection and the host
		// yields no anchor command. GEF treats an empty CompoundCommand as not executable.
		CompoundCommand command = new CompoundCommand();
		DiagramEditor editor = DiagramUtils.getEditorOf(getHost());
		if (connection.getModel() instanceof CommentConnection
				&& target.getModel() instanceof TextContainer) {
			// The comment reconnection is added first, so it runs before the target anchor update.
			ReconnectCommentCommand companionCommand = new ReconnectCommentCommand(editor,
					((CommentConnection) connection.getModel()).getComment(),
					(TextContainer) target.getModel());
			command.add(companionCommand);
		}
		SetConnectionAnchorCommand cmd = createConnectionCommand(request, ConnectionEnd.TARGET);
		if (cmd != null) {
			cmd.setConnectionModel((com.velmetia.diagrams.ConnectionModel) connection.getModel());
			command.add(cmd);
		}
		return command;
	}

}
