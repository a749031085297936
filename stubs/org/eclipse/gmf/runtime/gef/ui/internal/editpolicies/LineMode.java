package org.eclipse.gmf.runtime.gef.ui.internal.editpolicies;

/**
 * Stand-in for the GMF runtime's LineMode (GMF runtime is not served): how the segments of a
 * connection may be bent. Only the mode the project uses is here.
 */
public enum LineMode {

	/** Segments stay horizontal or vertical; bendpoints may be placed freely. */
	ORTHOGONAL_FREE
}
