package com.velmetia.editor.handlers;

import com.velmetia.obf.basehandlers.AbstractConnectionHandler;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.modelcommands.AssociationCommand;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.relationships.ConnectionCommandFactory;
import com.velmetia.obf.tools.ConnectionContext;
import com.velmetia.obf.tools.ConnectionTargets;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Association;

/**
 * This command handler activates the diagram's connection creation tool for
 * creating associations.
 */
public class CreateAssociationHandler extends AbstractConnectionHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) {

		ConnectionContext request = getConnectionContext(event);
		// Unlike the aggregation and composition handlers, this one drives the tool directly:
		// first a mouse-down at the recorded event, then DEFAULT target mode, then the command
		// runner.
		request.getTool().mouseDown(request.getMouseEvent(), request.getViewer());

		request.getConnectionRequest().setTargetMode(
				ConnectionTargets.Mode.DEFAULT);

		// The runner is called with an empty argument array.
		request.getCommandRunner().run(
				new Object[0]);
		return null;
	}

	protected LinkCommand<Association> createConnectionFactory(
			DiagramEditor editingDomain) {
		return new AssociationCommand<>(editingDomain, ElementTypeIcons.elementIcon10);
	}

	protected ConnectionCommandFactory createConnectionTool(DiagramEditor editingDomain) {

		// The tool is the relationship command itself, and a new one is built on each call.
		return createConnectionFactory(editingDomain);
	}

}
