package com.velmetia.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;

import org.junit.jupiter.api.Test;

class GroupNodeLayouterTest {

	/**
	 * Two edges of one source group leave their node through one group node in a layer inserted
	 * below the source's layer; once the group nodes are placed, both edges run along their
	 * connectors through the group node's place, and the group node leaves the graph.
	 */
	@Test
	void edgesOfASourceGroupAreBundledThroughAGroupNode() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), c = g.createNode();
		Edge ab = g.createEdge(a, b), ac = g.createEdge(a, c);
		NodeList top = new NodeList(), bottom = new NodeList();
		top.add(a);
		bottom.add(b);
		bottom.add(c);
		EdgeList2 layers = new EdgeList2(), layerIds = new EdgeList2();
		layers.add(top);
		layers.add(bottom);
		layerIds.add("top");
		layerIds.add("bottom");
		NodeMap layerIndex = g.createNodeMap();
		EdgeMap sourceGroups = g.createEdgeMap(), targetGroups = g.createEdgeMap();
		sourceGroups.set(ab, "g");
		sourceGroups.set(ac, "g");
		GroupNodeLayouter layouter = new GroupNodeLayouter(g, layerIndex, layerIds, g.createNodeMap(),
				sourceGroups, targetGroups, g.createEdgeMap(), g.createEdgeMap());

		layouter.createGroupNodes(layers);

		assertEquals(3, layers.size());
		assertEquals(3, layerIds.size());
		NodeList middle = (NodeList) layers.firstCell().next().getElement();
		assertEquals(1, middle.size());
		Node group = (Node) middle.first();
		assertEquals(0, layerIndex.getInt(a));
		assertEquals(1, layerIndex.getInt(group));
		assertEquals(2, layerIndex.getInt(b));
		assertEquals(2, layerIndex.getInt(c));
		assertEquals(1, a.outDegree());
		assertSame(group, a.firstOutEdge().target());
		assertEquals(2, group.outDegree());
		assertNull(ab.getGraph());

		g.setNodeLocation(a, 0, 0);
		g.setNodeLocation(group, 20, 50);
		g.setNodeLocation(b, 0, 100);
		g.setNodeLocation(c, 40, 100);
		layouter.routeGroupEdges();

		for (Edge e : new Edge[] { ab, ac }) {
			EdgeLayout path = g.edgePath(e);
			assertEquals(2, path.size());
			for (int i = 0; i < path.size(); i++) {
				assertEquals(20, path.getPoint(i).getX());
				assertEquals(50, path.getPoint(i).getY());
			}
		}
		assertNull(group.getGraph());
	}
}
