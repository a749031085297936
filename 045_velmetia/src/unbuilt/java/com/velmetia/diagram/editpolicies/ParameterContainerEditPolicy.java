/*
 * Parameter container policy that handles orphaning and adding of parameters on an operation
 * itself. Other parts fall back to the inherited forwarding. Creation requests get no command,
 * which replaces the inherited forwarding of associations and generalizations.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.classifier.editparts.ParameterEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.commands.AddParameterCommand;
import com.velmetia.obf.commands.OrphanChildCommand;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

public class ParameterContainerEditPolicy extends ClassifierForwardingEditPolicy {

	@Override
	public Command getCreateCommand(CreateRequest request) {
		return null;
	}

	@Override
	protected Command getOrphanChildrenCommand(GroupRequest request) {
		OrphanChildCommand cmd = null;
		// Only the first part of the request is examined.
		EditPart child = (EditPart) request.getEditParts().get(0);

		if (child instanceof ParameterEditPart) {
			Parameter paramter = (Parameter) DiagramUtils.getModelElementOf(child);
			// The parameter is removed from its own operation's owned parameters, not from the
			// host's.
			Operation operation = paramter.getOperation();
			cmd = new OrphanChildCommand(DiagramUtils.getEditorOf(getHost()), operation.getOwnedParameters(), paramter);
		}

		return cmd;
	}

	@Override
	protected Command getAddCommand(GroupRequest request) {
        if ((request.getEditParts() == null) || (request.getEditParts().size() <= 0)) {
            return null;
        }
        
        Operation op = (Operation)DiagramUtils.getModelElementOf(getHost());
		// Only the first part decides. If it is a ParameterEditPart, a single AddParameterCommand
		// is returned; otherwise the inherited model check and forwarding apply to the whole
		// request.
		EditPart child = (EditPart) request.getEditParts().get(0);
		if (child instanceof ParameterEditPart) {
			Parameter param = (Parameter)DiagramUtils.getModelElementOf(child);
			return new AddParameterCommand(DiagramUtils.getEditorOf(getHost()), op, param);
		}

        
		return super.getAddCommand(request);
	}

}
