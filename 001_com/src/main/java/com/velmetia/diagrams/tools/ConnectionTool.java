package com.velmetia.diagrams.tools;

import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.ConnectionCreationTool;

/**
 * 
 * Create a connection between two EditParts. This class is nearly identical to {@link ConnectionCreationTool} but it also has autoexpose
 * helpers to allow for connections to be made from parts that are outside the viewport.
 * 
 * 
 */
public class ConnectionTool extends ConnectionCreationTool {

	public ConnectionTool() {
		super();
	}

	public ConnectionTool(CreationFactory _factory) {
		super(_factory);
	}

	@Override
	protected boolean handleDragInProgress() {
		// The super call runs first so the state check sees the result of this drag step.
		// Autoexpose is only updated after the source is chosen.
		boolean result = super.handleDragInProgress();
		if (isInState(STATE_CONNECTION_STARTED))
			updateAutoexposeHelper();
		return result;
	}
}
