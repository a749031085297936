/*
 * Reads the tool input from the event and hands it to the inherited applyConnection with the
 * extension message label. The command the base class asks for through createConnectionCommand is
 * a CreateExtensionCommand bound to the given editor.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Relationship;

import com.velmetia.diagrams.handlers.ConnectionCreationHandler;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.modelcommands.CreateExtensionCommand;

/**
 * Handler for creating Extensions (Stereotypes) to Extend existing Metaclasses.
 */
public class CreateExtensionHandler extends ConnectionCreationHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		ToolInput<?> list = getRequestContext(event);
		applyConnection(list, Messages.CreateExtensionHandler_0);

		// Always returns null, whatever applyConnection did.
		return null;
	}

	protected LinkCommand<? extends Relationship> createFactory(DiagramEditor domain) {
		return new CreateExtensionCommand(domain);
	}

	@Override
	protected ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor domain) {
		// Delegates to createFactory, so overriding createFactory changes the command that is
		// used.
		return createFactory(domain);
	}

}
