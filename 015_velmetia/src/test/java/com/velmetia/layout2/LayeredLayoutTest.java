package com.velmetia.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graph.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LayeredLayoutTest {

	private final MappedGraph g = new MappedGraph();
	private final Map<Node, Object> ids = new HashMap<>();
	private final Map<Node, Object> parents = new HashMap<>();
	private final RankAssigner.Layers layers = new RankAssigner.Layers();

	private Node node(String id, String parent) {
		Node n = g.createNode();
		g.setNodeSize(n, 30, 30);
		ids.put(n, id);
		parents.put(n, parent);
		return n;
	}

	private void layer(Node... nodes) {
		AbstractEdge layer = layers.insertLayer((byte) 0, layers.size());
		for (Node n : nodes) {
			layer.addNode(n);
		}
	}

	private LayeredLayout layout() {
		g.addDataProvider(LayoutKeys.NODE_ID_KEY, ids::get);
		g.addDataProvider(LayoutKeys.PARENT_ID_KEY, parents::get);
		g.addDataProvider(LayoutKeys.GROUP_NODE_KEY, n -> ((String) ids.get(n)).startsWith("G"));
		LayeredLayout layout = new LayeredLayout(g, node -> () -> null, null);
		layout.detectGroups(layers);
		return layout;
	}

	/**
	 * Ordering a layer by the nodes' places keeps a group's members together: the group stands
	 * where the average place of its members puts it.
	 */
	@Test
	void orderingALayerKeepsTheMembersOfAGroupTogether() {
		Node a = node("a", "G"), c = node("c", null), d = node("d", null), b = node("b", "G");
		Node group = node("G", null);
		layer(a, c, d, b);
		LayeredLayout layout = layout();

		layout.orderGroups(layers);

		assertEquals(List.of(c, a, b, d), List.copyOf(layers.getLayer(0).getNodes()));
		assertEquals(group, layout.getRepresentative(a));
		assertEquals(List.of(a, b), List.copyOf(layout.getAllMembers(group)));
	}

	/**
	 * Two groups that stand in one order on a layer and in the other on the next cannot be drawn
	 * side by side: the check refuses them.
	 */
	@Test
	void groupsInContraryOrdersOnTwoLayersAreRefused() {
		Node a1 = node("a1", "G1"), a2 = node("a2", "G1"), b1 = node("b1", "G2"), b2 = node("b2", "G2");
		node("G1", null);
		node("G2", null);
		layer(a1, b1);
		layer(b2, a2);
		LayeredLayout layout = layout();

		assertThrows(IllegalStateException.class, () -> layout.checkGroups(layers));
	}
}
