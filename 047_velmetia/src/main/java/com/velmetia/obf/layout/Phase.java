package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Node;
import com.velmetia.labels.GraphLayoutBase;

/**
 * A phase that is run on the layers of a graph.
 */
public interface Phase {

	/**
	 * Prepares to run the phase.
	 * @param graph the graph in question
	 * @param layers the layers
	 * @param context the context
	 */
	void prepare(GraphLayoutBase graph, Layer layers, LayoutContext context);
	
	/**
	 * Computes the distance between two nodes of a layer item.
	 * @param graph the graph in question
	 * @param layerList the layer item
	 * @param context the context
	 * @param already the already placed node 
	 * @param next the next node
	 */
	double measure(GraphLayoutBase graph, LayerItem layerList, LayoutContext context, Node already, Node next);
	
	/**
	 * Finishes the phase.
	 * @param graph the graph in question 
	 * @param layer its layers
	 * @param context its context
	 */
	void finish(GraphLayoutBase graph, Layer layer, LayoutContext context);
}
