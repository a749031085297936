package com.velmetia.editor.handlers;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Association;

import com.velmetia.obf.common.AbstractRelationshipCreationHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editcommands.ElementCommandFactory;
import com.velmetia.obf.editcommands.RelationshipCommandFactory;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.modelcommands.CreateReferenceCommand;

/**
 * Handler for creating References between Diagram Elements.
 */
public class CreateReferenceHandler extends AbstractRelationshipCreationHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		// Hands the selection and this handler's message to the shared relationship creation;
		// always returns null.
		List<?> list = getSelectedElements(event);
		executeCreation(list, Messages.CreateReferenceHandler_0);
		return null;
	}

	/**
	 * References are created as UML Associations, so the factory is typed to Association.
	 */
	@Override
	protected RelationshipCommandFactory<Association> createFactory(DiagramEditor domain) {
		return new CreateReferenceCommand(domain);
	}

	@Override
	protected ElementCommandFactory createTool(DiagramEditor domain) {
		return createFactory(domain);
	}

}
