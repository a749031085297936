package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Breadth first layers of a graph.
 */
public class ComponentUtil {

	private ComponentUtil() {
	}

	/**
	 * The nodes by their distance (in edges, taken in both directions) from the nearest of the
	 * start nodes: layer 0 holds the start nodes. Nodes that cannot be reached are left out.
	 */
	public static NodeList[] getLayers(Graph graph, NodeList start) {
		boolean[] seen = new boolean[graph.nodeCount()];
		List layers = new ArrayList();
		NodeList current = new NodeList();
		for (NodeCursor nc = start.nodes(); nc.ok(); nc.next()) {
			if (!seen[nc.node().index()]) {
				seen[nc.node().index()] = true;
				current.add(nc.node());
			}
		}
		while (!current.isEmpty()) {
			layers.add(current);
			NodeList next = new NodeList();
			for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
				Node v = nc.node();
				for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
					Node w = ec.edge().opposite(v);
					if (!seen[w.index()]) {
						seen[w.index()] = true;
						next.add(w);
					}
				}
			}
			current = next;
		}
		return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
	}
}
