package com.velmetia.diagrams.editpolicies;

import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gmf.runtime.gef.ui.internal.editpolicies.LineMode;

/**
 * Bendpoint edit policy of a connection that is drawn in a given line mode. Subclasses give the
 * commands for creating, moving and deleting bendpoints.
 */
public abstract class LineModeBendpointEditPolicy extends BendpointEditPolicy {

	private final LineMode lineMode;

	public LineModeBendpointEditPolicy(LineMode lineMode) {
		this.lineMode = lineMode;
	}

	public LineMode getLineMode() {
		return lineMode;
	}
}
