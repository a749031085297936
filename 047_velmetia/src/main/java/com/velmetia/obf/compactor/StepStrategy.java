package com.velmetia.obf.compactor;

import com.velmetia.obf.graph.Node;

/**
 * Decides how far a node moves in one pass of a compaction.
 */
public interface StepStrategy {

	/**
	 * The coordinate the node takes when its compactor wants it moved from from to to.
	 */
	double step(Node node, double from, double to);
}
