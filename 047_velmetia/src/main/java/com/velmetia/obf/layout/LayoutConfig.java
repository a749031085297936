package com.velmetia.obf.layout;

/**
 * Settings and data keys of the layered layout's phases.
 */
public final class LayoutConfig {

	/** Switch that the phases' loops read to stop early; it is off (0). */
	public static int state;

	/** Switch that the incremental layering reads; it is off (0). */
	public static int guardFlag;

	/** Data: the nodes that the incremental layering places (true) among the existing layers. */
	public static final Object INCREMENTAL_NODES = "LayoutConfig.INCREMENTAL_NODES";

	/** Data: the graph's ordering listener (OrderingListener), asked for with the graph. */
	public static final Object ORDERING_LISTENER_KEY = "LayoutConfig.ORDERING_LISTENER";

	/** Data: the graph's sequence constraints (ConstraintSet), asked for with the graph. */
	public static final Object CONSTRAINTS_KEY = "LayoutConfig.CONSTRAINTS";

	private LayoutConfig() {
	}

	/** Node flags: marked nodes that the sequencer puts into layers after the layering. */
	public static final Object MARKER_KEY = "LayoutConfig.MARKER";

	/** The side of a node that its label takes. */
	public enum Side {
		DEFAULT
	}
}
