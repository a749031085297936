package com.velmetia.obf.stages;

/**
 * The keys of the port layouts of a graph: an array of PortLayout for each node or edge.
 */
public interface PortLayoutKeys {
	Object NODE_PORT_LAYOUTS_DPKEY = "PortLayoutKeys.NODE_PORT_LAYOUTS";
	Object EDGE_PORT_LAYOUTS_DPKEY = "PortLayoutKeys.EDGE_PORT_LAYOUTS";
}
