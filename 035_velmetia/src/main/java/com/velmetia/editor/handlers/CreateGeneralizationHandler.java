package com.velmetia.editor.handlers;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.DirectedRelationship;

import com.velmetia.obf.common.AbstractRelationshipCreationHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editcommands.ElementCommandFactory;
import com.velmetia.obf.editcommands.RelationshipCommandFactory;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.modelcommands.CreateGeneralizationRealizationCommand;

/**
 * Handler for creating Generalizations and Realization between Diagram Elements.
 */
public class CreateGeneralizationHandler extends AbstractRelationshipCreationHandler {

	/**
	 * Hands the selection and this handler's message to the shared relationship creation; always
	 * returns null.
	 */
	@Override
	public Object execute(ExecutionEvent event) {
		List<?> list = getSelectedElements(event);
		executeCreation(list, Messages.CreateGeneralizationHandler_0);

		return null;
	}

	/**
	 * One factory serves both generalizations and realizations, hence the common
	 * DirectedRelationship type.
	 */
	@Override
	protected RelationshipCommandFactory<DirectedRelationship> createFactory(DiagramEditor domain) {
		return new CreateGeneralizationRealizationCommand(domain);
	}

	@Override
	protected ElementCommandFactory createTool(DiagramEditor domain) {
		return createFactory(domain);
	}

}
