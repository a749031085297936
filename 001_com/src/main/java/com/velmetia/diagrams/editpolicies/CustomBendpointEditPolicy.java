/*
 * Bendpoint edit policy that hands create, delete and move commands to a BendpointCommandFactory
 * built lazily for the host connection. getCommand asks the factory first and uses the superclass
 * only when the factory returns null. The three request types the factory knows therefore bypass
 * the standard dispatch.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.requests.BendpointRequest;

import com.velmetia.logging.StatusLog;

public class CustomBendpointEditPolicy extends BendpointEditPolicy {

	private BendpointCommandFactory bendpointDelegate;

	@Override
	protected Command getCreateBendpointCommand(BendpointRequest request) {
		return getBendpointDelegate().getCreateBendpointCommand(request);
	}

	@Override
	public Command getCommand(Request request) {
		Command command = getBendpointDelegate().getCommand(request);
		if (command != null) {
			return command;
		}
		return super.getCommand(request);
	}

	@Override
	protected Command getDeleteBendpointCommand(BendpointRequest request) {
		return getBendpointDelegate().getDeleteBendpointCommand(request);
	}

	@Override
	protected Command getMoveBendpointCommand(BendpointRequest request) {
		return getBendpointDelegate().getMoveBendpointCommand(request);
	}

	private BendpointCommandFactory getBendpointDelegate() {
		if (bendpointDelegate == null) {
			// The host is read on first use rather than at construction, and it must be an
			// AbstractConnectionEditPart.
			bendpointDelegate = new BendpointCommandFactory((AbstractConnectionEditPart) getHost());
		}
		return bendpointDelegate;
	}

	@Override
	protected void showMoveBendpointFeedback(BendpointRequest request) {
		try {
			super.showMoveBendpointFeedback(request);
		} catch (IndexOutOfBoundsException e) {
			StatusLog.getInstance().log(
					new Status(IStatus.WARNING, "com.velmetia.diagrams.editor", "Error moving bendpoint", e));
		}
	}
}
