/*
 * Reads the tool input from the event and hands it to applyConnection under a literal label. The
 * base class gets a CreatePackageMergeCommand for the editor through createConnectionCommand.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.PackageMerge;

import com.velmetia.diagrams.handlers.ConnectionCreationHandler;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.modelcommands.CreatePackageMergeCommand;

public class CreatePackageMergeHandler extends ConnectionCreationHandler {
	/**
	 * Overrides the inherited execute even without the annotation, and always returns null.
	 */
	public Object execute(ExecutionEvent event) {
		ToolInput<?> list = getRequestContext(event);
		applyConnection(list, "Create Package Merge");

		return null;
	}


	/**
	 * Returns LinkCommand of PackageMerge, which createConnectionCommand passes on to the base
	 * class.
	 */
	protected LinkCommand<PackageMerge> createFactory(DiagramEditor domain) {
		return new CreatePackageMergeCommand(domain);
	}

	@Override
	protected ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor domain) {
		return createFactory(domain);
	}

}
