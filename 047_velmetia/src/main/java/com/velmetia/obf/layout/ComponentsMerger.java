package com.velmetia.obf.layout;

import com.velmetia.labels.GraphLayoutBase;

/**
 * Merges the layers of one laid-out component into those of another.
 */
public interface ComponentsMerger {

	/**
	 * Moves the nodes of the source layers into the target layers.
	 */
	void arrange(GraphLayoutBase graph, LayoutContext context, Layer source, Layer target);
}
