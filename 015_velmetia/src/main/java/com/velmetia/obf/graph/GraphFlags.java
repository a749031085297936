package com.velmetia.obf.graph;

/**
 * A switch that the graph walks read to take a shortcut. It is off.
 */
public final class GraphFlags {
	public static boolean guard;

	private GraphFlags() {
	}
}
