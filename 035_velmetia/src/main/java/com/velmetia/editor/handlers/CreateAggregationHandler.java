package com.velmetia.editor.handlers;

import com.velmetia.obf.basehandlers.AbstractConnectionHandler;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.modelcommands.CreateAggregationCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.relationships.ConnectionCommandFactory;
import com.velmetia.obf.tools.ConnectionContext;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Association;

/**
 * Starts the connection tool for aggregations. It differs from the composition handler only in its
 * icon constant and its message.
 */
public class CreateAggregationHandler extends AbstractConnectionHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) {
		ConnectionContext request = getConnectionContext(event);
		startConnection(request, Messages.CreateAggregationHandler_0);
		return null;
	}

	protected LinkCommand<Association> createConnectionFactory(
			DiagramEditor editingDomain) {
		return new CreateAggregationCommand(editingDomain, ElementTypeIcons.elementIcon12);
	}

	protected ConnectionCommandFactory createConnectionTool(DiagramEditor editingDomain) {
		// The tool and the factory are the same CreateAggregationCommand, and a new one is built
		// on each call.
		return createConnectionFactory(editingDomain);
	}
}
