package com.velmetia.obf.algorithms;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.util.ContourGroup;

/**
 * Keeps nodes and edges out of a graph for the time of a layering and puts them back: the hiding
 * is the graph hider's ({@link ContourGroup}).
 */
public class TopologicalSorter extends ContourGroup {

	public TopologicalSorter(Graph graph) {
		super(graph);
	}

	/** Takes the node out of the graph, with its edges. */
	public void exclude(Node n) {
		hideNode(n);
	}

	public void excludeEdge(Edge e) {
		hideEdge(e);
	}

	/**
	 * Puts the excluded nodes back; with edges, also the excluded edges whose both ends are then
	 * in the graph.
	 */
	public void include(NodeList nodes, boolean withEdges) {
		for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
			if (nc.node().getGraph() == null) {
				getGraph().reinsertNode(nc.node());
			}
		}
		if (withEdges) {
			removeEdges(new EdgeList(hiddenEdges()));
		}
	}

	/** Puts back all that is still excluded. */
	public void restoreAll() {
		unhideAll();
	}
}
