package com.velmetia.obf.edgelabel;

import com.velmetia.obf.graph.Node;

/**
 * The layout graph that an edge label placement or a compaction works on.
 */
public interface EdgeLabelHost {

	/**
	 * True if the node belongs to the part of the graph being laid out.
	 */
	boolean accepts(Node node);
}
