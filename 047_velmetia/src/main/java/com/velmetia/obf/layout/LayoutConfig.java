package com.velmetia.obf.layout;

/**
 * Settings and data keys of the layered layout's phases.
 */
public final class LayoutConfig {

	/** Switch that the phases' loops read to stop early; it is off (0). */
	public static int state;

	/** Data: the graph's ordering listener (OrderingListener), asked for with the graph. */
	public static final Object ORDERING_LISTENER_KEY = "LayoutConfig.ORDERING_LISTENER";

	/** Data: the graph's sequence constraints (ConstraintSet), asked for with the graph. */
	public static final Object CONSTRAINTS_KEY = "LayoutConfig.CONSTRAINTS";

	private LayoutConfig() {
	}
}
