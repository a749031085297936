package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Edge;
import com.velmetia.labels.GraphLayoutBase;

/**
 * Listener for the graph layout algorithm.
 */
public interface Listener {
	
	/**
	 * Called with the given graph and context.
	 */
	public void apply(GraphLayoutBase graph, LayoutContext context);
	
	/**
	 * Called with the given graph, context and frame edge.
	 */
	public void applyWithFrame(GraphLayoutBase graph, LayoutContext context, Edge frameEdge);
	
	/**
	 * Called to release the given graph and context.
	 */
	public void release(GraphLayoutBase graph, LayoutContext context);	
}
