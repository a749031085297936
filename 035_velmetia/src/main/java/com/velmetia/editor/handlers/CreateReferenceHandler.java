/*
 * Reads the tool input from the event and passes it to the inherited applyConnection with the
 * reference message label. The base class obtains its command through createConnectionCommand,
 * which yields a CreateReferenceCommand producing an Association.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Association;

import com.velmetia.diagrams.handlers.ConnectionCreationHandler;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.modelcommands.CreateReferenceCommand;

/**
 * Handler for creating References between Diagram Elements.
 */
public class CreateReferenceHandler extends ConnectionCreationHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		ToolInput<?> list = getRequestContext(event);
		applyConnection(list, Messages.CreateReferenceHandler_0);
		// Always returns null; the created association is not handed back to the caller.
		return null;
	}

	protected LinkCommand<Association> createFactory(DiagramEditor domain) {
		return new CreateReferenceCommand(domain);
	}

	@Override
	protected ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor domain) {
		// Delegates to createFactory, so overriding createFactory changes the command that is
		// used.
		return createFactory(domain);
	}

}
