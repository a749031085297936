package com.velmetia.obf.edgelabel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ItemList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.labeling.Label;
import com.velmetia.obf.stage.LayoutListener;
import com.velmetia.obf.stage.Layouter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The labels of an edge follow the edge through the layouter's splits and merges, become sized
 * nodes on the edge while placing, and are handed back to the host when aligned.
 */
class EdgeLabelPlacerTest {
	final MappedGraph graph = new MappedGraph();
	final Node a = graph.createNode(), b = graph.createNode();
	final Edge e = graph.createEdge(a, b);
	final Label near = new Label(30, 8, 1), middle = new Label(12, 6, 0), far = new Label(20, 10, 2);
	final List listeners = new ArrayList();
	final List labelNodes = new ArrayList();
	final List moved = new ArrayList();
	final EdgeLabelPlacer placer = new EdgeLabelPlacer();

	EdgeLabelPlacerTest() {
		Layouter layouter = new Layouter() {
			public Graph getGraph() {
				return graph;
			}

			public void addListener(LayoutListener l) {
				listeners.add(l);
			}

			public void removeListener(LayoutListener l) {
				listeners.remove(l);
			}

			public boolean isExcluded(Edge edge) {
				return false;
			}

			public void addLabelNode(Node n) {
				labelNodes.add(n);
			}
		};
		placer.setHost(new EdgeLabelHost() {
			public boolean accepts(Node node) {
				return true;
			}

			public Object getLayoutData() {
				return graph;
			}

			public void setLabelCount(Edge edge, int count) {
				split(edge, count + 1);
			}

			public EdgeInfo getEdgeInfo(Edge edge) {
				return () -> true;
			}

			public boolean isDummy(Edge edge) {
				return false;
			}

			public String getDirection(Edge edge) {
				return ">";
			}

			public void labelMoved(Node labelNode) {
				moved.add(labelNode);
			}
		});
		DataProvider labels = graph.createEdgeMap();
		labels.set(e, new Label[] { far, middle, near });
		placer.install(layouter, labels);
	}

	/** Splits the edge into the given number of parts, as the layouter does, and tells its listeners. */
	Edge[] split(Edge edge, int parts) {
		Edge[] ee = new Edge[parts];
		Node from = edge.source();
		for (int i = 0; i < parts; i++) {
			Node to = i == parts - 1 ? edge.target() : graph.createNode();
			ee[i] = graph.createEdge(from, to);
			from = to;
		}
		for (Object l : listeners) {
			((LayoutListener) l).edgeSplit(edge, ee);
		}
		return ee;
	}

	@Test
	void labelsBecomeSizedNodesInRankOrderAndAreHandedBack() {
		placer.updateLabelSizes();

		assertEquals(3, labelNodes.size());
		double[][] sizes = { { 30, 8 }, { 12, 6 }, { 20, 10 } };
		for (int i = 0; i < 3; i++) {
			Node n = (Node) labelNodes.get(i);
			assertEquals(sizes[i][0], graph.getWidth(n));
			assertEquals(sizes[i][1], graph.getHeight(n));
		}

		placer.alignLabels((GraphLayoutBase g, Node n) -> new ItemList(new Object[] {
				new Rectangle(g.getX(n), g.getY(n), g.getWidth(n), g.getHeight(n)) }));
		assertEquals(labelNodes, moved);
		placer.uninstall();
		assertEquals(0, listeners.size());
	}

	@Test
	void splitPartsGetTheLabelsOfTheirEndAndAMergeJoinsThem() {
		Edge[] parts = split(e, 3);

		assertEquals(Arrays.asList(near), placer.edgeLabels.get(parts[0]));
		assertEquals(Arrays.asList(middle), placer.edgeLabels.get(parts[1]));
		assertEquals(Arrays.asList(far), placer.edgeLabels.get(parts[2]));

		Edge joined = graph.createEdge(a, b);
		placer.edgesMerged(parts, joined);
		assertEquals(Arrays.asList(near, middle, far), placer.edgeLabels.get(joined));
	}

	@Test
	void aLabelMovesTowardItsReferenceNodeUpToTheFirstShapeBetween() {
		// the label of a -> b lies right of b, with another node in its rows between them
		place(a, 300, 100, 30, 20);
		place(b, 0, 0, 40, 40);
		place(graph.createNode(), 100, 10, 30, 20);
		placer.edgeLabels.set(e, new ArrayList(Arrays.asList(near)));
		Node label = graph.createNode();
		placer.assignLabelNodes(e, new Edge[] { graph.createEdge(a, label), graph.createEdge(label, b) });
		graph.setLocation(label, 200, 15);

		placer.alignLabels((GraphLayoutBase g, Node n) -> new ItemList(new Object[] {
				new Rectangle(g.getX(n), g.getY(n), g.getWidth(n), g.getHeight(n)) }));

		assertEquals(135, graph.getX(label));
		assertEquals(15, graph.getY(label));
		assertEquals(Arrays.asList(label), moved);
	}

	void place(Node n, double x, double y, double w, double h) {
		graph.setSize(n, w, h);
		graph.setLocation(n, x, y);
	}
}
