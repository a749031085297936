/*
 * Handles the command for drawing a composition, wired in the same way as the aggregation handler:
 * execute takes the tool input from the event and hands it, with this handler's own message key,
 * to the inherited applyConnection, while the overridden createConnectionCommand returns whatever
 * createConnectionFactory builds.
 */
package com.velmetia.editor.handlers;

import com.velmetia.diagrams.handlers.ConnectionCreationHandler;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.modelcommands.CreateAggregationCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.editor.commands.ConnectionCommand;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Association;

/**
 * Uses the same CreateAggregationCommand as the aggregation handler, but with compositionIcon and
 * its own message.
 */
public class CreateCompositionHandler extends ConnectionCreationHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) {
		ToolInput<?> request = getRequestContext(event);
		// Execute reports no result to the caller; it always returns null after applyConnection.
		applyConnection(request, Messages.CreateCompositionHandler_0);
		return null;
	}

	protected LinkCommand<Association> createConnectionFactory(
			DiagramEditor editingDomain) {
		return new CreateAggregationCommand(editingDomain, ElementTypeIcons.compositionIcon);
	}

	@Override
	protected ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor editingDomain) {
		// Delegating means that any subclass overriding createConnectionFactory alters the command
		// this hook returns as well.
		return createConnectionFactory(editingDomain);
	}
}
