package com.velmetia.editor.handlers;

import com.velmetia.diagrams.handlers.ConnectionCreationHandler;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.modelcommands.AssociationCommand;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Association;

/**
 * This command handler activates the diagram's connection creation tool for
 * creating associations.
 */
public class CreateAssociationHandler extends ConnectionCreationHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) {

		ToolInput<?> request = getRequestContext(event);
		// The drag's start command is replaced by this handler's association command, the recorded
		// mouse-down is fed to the tool again and the tool returns to selection.
		applyConnection(request, Messages.CreateAssociationCommand_0);
		return null;
	}

	protected LinkCommand<Association> createConnectionFactory(
			DiagramEditor editingDomain) {
		return new AssociationCommand<>(editingDomain, ElementTypeIcons.associationIcon);
	}

	@Override
	protected ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor editingDomain) {

		// The tool is the relationship command itself, and a new one is built on each call.
		return createConnectionFactory(editingDomain);
	}

}
