/*
 * Handles dragging the ends of existing connections onto the host, and refuses new connections by
 * returning null for both creation steps. Moving the source produces only an anchor command, and
 * only when the host is already the connection's source. Moving the target produces a compound
 * command. For a connection whose model is an AttributeOwner dropped onto a TextContainer, it
 * first reattaches the source item to the new container and then sets the target anchor.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.command.SetConnectionAnchorCommand;
import com.velmetia.commands.reconnect.ReconnectCommentCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.bendpoint.ConnectionEnd;

/**
 * An edit policy that supports reconnecting connection sources and targets.
 */
public class ConnectionReconnectEditPolicy extends BaseConnectionEditPolicy {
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
		AbstractConnectionEditPart conn = (AbstractConnectionEditPart) request.getConnectionEditPart();
		@SuppressWarnings("unused")
		EditPart newTarget = request.getTarget();

		@SuppressWarnings("unused")
		DiagramEditor editor = DiagramUtils.getEditorOf(getHost());

		SetConnectionAnchorCommand command = null;

		// When the host is not the current source, null is returned, so the source end is not
		// moved to another node here.
		if (conn.getSource() == getHost()) {
			// Source anchor change ONLY - create command
			command = createAnchorCommand(request, ConnectionEnd.SOURCE);
			if (command != null) {
				command.setEdge((EdgeElement) conn.getModel());
			}
		}
		return command;
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		AbstractConnectionEditPart conn = (AbstractConnectionEditPart) request.getConnectionEditPart();
		EditPart newTarget = request.getTarget();

		// An empty CompoundCommand cannot execute, so the drop is refused when neither the
		// reattachment nor the anchor applies.
		CompoundCommand command = new CompoundCommand();

		DiagramEditor editor = DiagramUtils.getEditorOf(getHost());

		if (conn.getModel() instanceof AttributeOwner) {
			if (newTarget.getModel() instanceof TextContainer) {
				command.add(new ReconnectCommentCommand(editor, ((AttributeOwner) conn.getModel()).getSourceItem(),
						(TextContainer) newTarget.getModel()));
			}
		}

		// The anchor is set whether or not the reattachment was added, and it always comes after
		// it in the compound.
		SetConnectionAnchorCommand anchorCommand = createAnchorCommand(request, ConnectionEnd.TARGET);
		if (anchorCommand != null) {
			anchorCommand.setEdge((EdgeElement) conn.getModel());
			command.add(anchorCommand);
		}

		return command;
	}
}
