package com.velmetia.obf.layout;

/**
 * What the phases of a layered layout know about one node of the graph.
 */
public interface NodeInfo {

	/**
	 * The position of the node within its layer, counted from 0.
	 */
	int getPosition();
}
