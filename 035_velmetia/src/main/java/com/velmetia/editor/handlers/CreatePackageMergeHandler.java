package com.velmetia.editor.handlers;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.PackageMerge;

import com.velmetia.obf.common.AbstractRelationshipCreationHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editcommands.ElementCommandFactory;
import com.velmetia.obf.editcommands.RelationshipCommandFactory;
import com.velmetia.obf.modelcommands.CreatePackageMergeCommand;

/**
 * Creates package merges between the selected elements; the same factory also serves as creation
 * tool.
 */
public class CreatePackageMergeHandler extends AbstractRelationshipCreationHandler {
	public Object execute(ExecutionEvent event) {
		List<?> list = getSelectedElements(event);
		// This label is a literal rather than a Messages constant.
		executeCreation(list, "Create Package Merge");

		return null;
	}

	protected RelationshipCommandFactory<PackageMerge> createFactory(DiagramEditor domain) {
		return new CreatePackageMergeCommand(domain);
	}

	@Override
	protected ElementCommandFactory createTool(DiagramEditor domain) {
		return createFactory(domain);
	}

}
