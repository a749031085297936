package com.velmetia.obf.labeling;

import com.velmetia.labels.GraphLayoutBase;

/**
 * A layouter that checks whether it can lay out a graph and then lays it out.
 */
public abstract class Layouter {

	/**
	 * Sets up the layouter; called by the constructors of subclasses that have defaults to set.
	 */
	protected void initialize() {
	}

	/**
	 * True if this layouter can lay out the graph.
	 */
	public abstract boolean accepts(GraphLayoutBase graph);

	/**
	 * Lays out the graph.
	 */
	public abstract void build(GraphLayoutBase graph);
}
