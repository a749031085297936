/*
 * Reads the tool input from the event and hands it to the inherited applyConnection. The command
 * comes from createConnectionCommand, which builds a CreatePackageImportCommand for the editor.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.PackageImport;

import com.velmetia.diagrams.handlers.ConnectionCreationHandler;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.modelcommands.CreatePackageImportCommand;

/**
 * Handler for creating Package Imports between Diagram Elements.
 */
public class CreatePackageImportHandler  extends ConnectionCreationHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		ToolInput<?> list = getRequestContext(event);
		// The label is a literal string here, not an entry from Messages as in the other
		// connection handlers.
		applyConnection(list, "Create Package Import");
		return null;
	}

	/**
	 * Returns LinkCommand of PackageImport, which createConnectionCommand passes on to the base
	 * class.
	 */
	protected LinkCommand<PackageImport> createFactory(DiagramEditor domain) {
		return new CreatePackageImportCommand(domain);
	}

	@Override
	protected ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor domain) {
		return createFactory(domain);
	}

}
