/*
 * Handles bendpoints on a connection by handing each create, delete and move command to a
 * BendpointCommandFactory bound to the host connection. getCommand asks the factory first; the
 * factory covers the delete, relative-create and remove-all request types. Any other request falls
 * back to the GEF superclass, which dispatches to the overrides here. The factory is built lazily
 * on first use, so the host must already be set and must be an AbstractConnectionEditPart.
 */
package com.velmetia.diagram.editpolicies;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.requests.BendpointRequest;

import com.velmetia.logging.StatusLog;

/**
 * The Class ConnectionBendpointEditPolicy
 * 
 */
public class ConnectionBendpointEditPolicy extends BendpointEditPolicy {

	/**
	 * The command factory.
	 */
	private BendpointCommandFactory bendpointCommands;

	/**
	 * @see org.eclipse.gef.editpolicies.BendpointEditPolicy#getCreateBendpointCommand(org.eclipse.gef.requests.BendpointRequest)
	 */
	@Override
	protected Command getCreateBendpointCommand(BendpointRequest request) {
		// The factory turns the request's absolute location into two offsets, one from the source
		// anchor's reference point and one from the target anchor's.
		return getBendpointCommands().getCreateBendpointCommand(request);
	}

	/**
	 * @see org.eclipse.gef.editpolicies.BendpointEditPolicy#getCommand(org.eclipse.gef.Request)
	 */
	@Override
	public Command getCommand(Request request) {
		// A null result means the factory does not handle the type. Example: a move request gets
		// null here, reaches the superclass, and comes back through getMoveBendpointCommand below.
		Command result = getBendpointCommands().getCommand(request);
		return (result != null ? result : super.getCommand(request));
	}

	/**
	 * @see org.eclipse.gef.editpolicies.BendpointEditPolicy#getDeleteBendpointCommand(org.eclipse.gef.requests.BendpointRequest)
	 */
	@Override
	protected Command getDeleteBendpointCommand(BendpointRequest request) {
		return getBendpointCommands().getDeleteBendpointCommand(request);
	}

	/**
	 * @see org.eclipse.gef.editpolicies.BendpointEditPolicy#getMoveBendpointCommand(org.eclipse.gef.requests.BendpointRequest)
	 */
	@Override
	protected Command getMoveBendpointCommand(BendpointRequest request) {
		return getBendpointCommands().getMoveBendpointCommand(request);
	}

	/**
	 * Gets the single instance of BendpointCommands.
	 * 
	 * @return single instance of BendpointCommands
	 */
	private BendpointCommandFactory getBendpointCommands() {
		// Created once and reused for the life of the policy. The cast fails if the host is not a
		// connection edit part.
		if (bendpointCommands == null) {
			bendpointCommands = new BendpointCommandFactory((AbstractConnectionEditPart) getHost());
		}
		return bendpointCommands;
	}
	
	/*
	 * (non-Javadoc)
	 * Need to catch exception thrown by super call and just log the problem
	 */
	@Override
	protected void showMoveBendpointFeedback(final BendpointRequest request) {
		try {
			super.showMoveBendpointFeedback(request);
		} catch (IndexOutOfBoundsException e) {
			// An out-of-range index during move feedback is logged as a warning under the editor
			// plugin id instead of propagating, so feedback for that drag step is skipped.
			StatusLog.getLogger().log(
					new Status(IStatus.WARNING, "com.velmetia.diagrams.editor", "Error moving bendpoint", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
