/*
 * Reads the tool input from the event and hands it to the inherited applyConnection with the
 * generalization message label. The base class gets its command through createConnectionCommand,
 * which builds a CreateGeneralizationRealizationCommand for the editor.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.DirectedRelationship;

import com.velmetia.diagrams.handlers.ConnectionCreationHandler;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.modelcommands.CreateGeneralizationRealizationCommand;

/**
 * Handler for creating Generalizations and Realization between Diagram Elements.
 */
public class CreateGeneralizationHandler extends ConnectionCreationHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		ToolInput<?> list = getRequestContext(event);
		applyConnection(list, Messages.CreateGeneralizationHandler_0);

		// Always returns null, whatever applyConnection did.
		return null;
	}

	/**
	 * Typed as LinkCommand of DirectedRelationship, since this one command covers both
	 * generalizations and realizations.
	 */
	protected LinkCommand<DirectedRelationship> createFactory(DiagramEditor domain) {
		return new CreateGeneralizationRealizationCommand(domain);
	}

	@Override
	protected ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor domain) {
		return createFactory(domain);
	}

}
