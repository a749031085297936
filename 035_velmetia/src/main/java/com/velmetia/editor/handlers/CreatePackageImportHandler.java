package com.velmetia.editor.handlers;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.PackageImport;

import com.velmetia.obf.common.AbstractRelationshipCreationHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editcommands.ElementCommandFactory;
import com.velmetia.obf.editcommands.RelationshipCommandFactory;
import com.velmetia.obf.modelcommands.CreatePackageImportCommand;

/**
 * Handler for creating Package Imports between Diagram Elements.
 */
public class CreatePackageImportHandler  extends AbstractRelationshipCreationHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		List<?> list = getSelectedElements(event);
		// This label is a literal, unlike the Messages constants used by the other relationship
		// handlers.
		executeCreation(list, "Create Package Import");
		return null;
	}

	@Override
	protected RelationshipCommandFactory<PackageImport> createFactory(DiagramEditor domain) {
		return new CreatePackageImportCommand(domain);
	}

	/**
	 * The creation tool is the same package import factory, so both paths match.
	 */
	@Override
	protected ElementCommandFactory createTool(DiagramEditor domain) {
		return createFactory(domain);
	}

}
