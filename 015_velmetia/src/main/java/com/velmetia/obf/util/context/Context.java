package com.velmetia.obf.util.context;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;

import java.util.Map;

/**
 * How a graph is copied: the target graph, and the copy of each node and edge.
 */
public interface Context {

	Graph createGraph();

	void prepareCopy(Graph source, Graph target);

	Node mapNode(Graph source, Node node);

	Edge mapEdge(Graph source, Node mappedSource, Node mappedTarget, Edge edge);

	/**
	 * Called after the copy; the maps take each source element to its copy and back.
	 */
	void finishCopy(Graph source, Graph target, Map sourceMap, Map targetMap);
}
