/*
 * Layout policy that gives each child a ChildEditPolicy. A create request is answered with a
 * CreateTemplateParameterCommand on the host's TemplateSignatureModel, and only when the request
 * type matches the literal checked below.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.obf.modelcommands.CreateTemplateParameterCommand;
import com.velmetia.obf.editbase.ChildEditPolicy;
import com.velmetia.obf.editor.EditPartUtil;
import com.velmetia.uml.diagrams.classifier.TemplateSignatureModel;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Layout policy that only supports creating children; moving children
 * returns no command.
 * 
 */
public class DiagramLayoutEditPolicy extends LayoutEditPolicy {

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new ChildEditPolicy();
	}

	/**
	 * Returning null offers no command for moving children.
	 */
	@Override
	protected Command getMoveChildrenCommand(Request request) {
		return null;
	}

	/**
	 * Handles "create child" requests.
	 */
	@Override
	protected Command getCreateCommand(CreateRequest request) {
		// The host's model must be a TemplateSignatureModel, or the cast below fails.
		if (request.getType() == "create child") {
			return new CreateTemplateParameterCommand(EditPartUtil
					.getEditingDomain(getHost()),
					(TemplateSignatureModel) getHost().getModel(), null);
		}
		// Create requests of any other type get no command.
		return null;
	}

}
