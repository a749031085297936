package com.velmetia.editor.handlers;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Relationship;

import com.velmetia.obf.common.AbstractRelationshipCreationHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editcommands.ElementCommandFactory;
import com.velmetia.obf.editcommands.RelationshipCommandFactory;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.modelcommands.CreateExtensionCommand;

/**
 * Handler for creating Extensions (Stereotypes) to Extend existing Metaclasses.
 */
public class CreateExtensionHandler extends AbstractRelationshipCreationHandler {

	/**
	 * Hands the selection and this handler's message to the shared relationship creation; always
	 * returns null.
	 */
	@Override
	public Object execute(ExecutionEvent event) {
		List<?> list = getSelectedElements(event);
		executeCreation(list, Messages.CreateExtensionHandler_0);

		return null;
	}

	@Override
	protected RelationshipCommandFactory<? extends Relationship> createFactory(DiagramEditor domain) {
		return new CreateExtensionCommand(domain);
	}

	/**
	 * The creation tool is the same extension factory, so both paths create identical
	 * relationships.
	 */
	@Override
	protected ElementCommandFactory createTool(DiagramEditor domain) {
		return createFactory(domain);
	}

}
