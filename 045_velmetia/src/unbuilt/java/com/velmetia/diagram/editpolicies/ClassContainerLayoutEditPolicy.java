/*
 * Layout policy for a classifier container. Only plain creation requests get a command, and that
 * command creates a template parameter on the host's ClassifierDiagramModel. Moving children
 * inside the container gets no command.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.creation.CreateTemplateParameterCommand;
import com.velmetia.gef.ChildEditPolicy;
import com.velmetia.uml.diagrams.classifier.ClassifierDiagramModel;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

public class ClassContainerLayoutEditPolicy extends LayoutEditPolicy {

	@Override
	protected Command getMoveChildrenCommand(Request request) {
		return null;
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Command command = null;
		
	    // The type is compared by identity with the REQ_CREATE constant; any other type leaves the
	    // command null.
	    if (request.getType() ==  RequestConstants.REQ_CREATE) {
			// The host's model must be a ClassifierDiagramModel, or the cast throws.
			command = new CreateTemplateParameterCommand(DiagramUtils.getEditorOf(getHost()), (ClassifierDiagramModel)getHost().getModel(), null);
		}
		
		return command;
	}

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new ChildEditPolicy();
	}

}
