package com.velmetia.diagrams.editpolicies;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gmf.runtime.gef.ui.internal.editpolicies.LineMode;

/**
 * A connection edit policy that handles requests for the editing (move, delete, create) of bendpoints
 * by delegating to a {@link BendpointCommandFactory}.
 *
 */
public class BendpointEditPolicy2 extends LineModeBendpointEditPolicy {

	/**
	 * Created on first use, because it needs the host, which GEF sets after construction.
	 */
	private BendpointCommandFactory bendpointDelegate;
	
	/**
	 * Constructs a new BendpointEditPolicy2 for the specified mode.
	 *
	 * @param mode The mode to use in this bendpoint edit policy.
	 */
	public BendpointEditPolicy2(LineMode mode) {
		super(mode);
	}

	@Override
	public Command getCommand(Request request) {
		// The delegate decides first. The superclass handles the request only when the delegate
		// returns null.
		Command result = getBendpointDelegate().getCommand(request);
		return result != null ? result : super.getCommand(request);
	}


	private BendpointCommandFactory getBendpointDelegate() {
		if (bendpointDelegate == null) {
			bendpointDelegate = 
				new BendpointCommandFactory((AbstractConnectionEditPart) getHost());
		}
		
		return bendpointDelegate;
	}

	/**
	 * Returns the command to delete a Bendpoint.
	 * @param request the bendpoint request
	 */
	protected Command getDeleteBendpointCommand(BendpointRequest request) {
		// Delete, create and move all go through the same cached delegate.
		return getBendpointDelegate().getDeleteBendpointCommand(request);
	}

	/**
	 * Returns the command to create a Bendpoint.
	 * @param request the bendpoint request
	 */
	protected Command getCreateBendpointCommand(BendpointRequest request) {
		return getBendpointDelegate().getCreateBendpointCommand(request);
	}

	/**
	 * Returns the command to move a Bendpoint.
	 * 
	 * @param request
	 *            the move bendpoint request
	 */
	protected Command getMoveBendpointCommand(BendpointRequest request) {
		return getBendpointDelegate().getMoveBendpointCommand(request);
	}

}
