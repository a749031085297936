package com.velmetia.layout.compaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.edgelabel.CompactionStats;
import com.velmetia.obf.edgelabel.EdgeInfo;
import com.velmetia.obf.edgelabel.EdgeLabelHost;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

/**
 * The compactor splits the nodes into their sides and moves them along x as close as spacing and
 * rows allow.
 */
class OrthogonalCompactorTest {
	final MappedGraph graph = new MappedGraph();
	final Node a = node(0, 0), b = node(200, 0), c = node(400, 0), below = node(300, 100);
	final CompactionStats stats = new CompactionStats();

	OrthogonalCompactorTest() {
		graph.createEdge(a, b);
		graph.createEdge(b, c);
	}

	Node node(double x, double y) {
		Node v = graph.createNode();
		graph.setSize(v, 30, 20);
		graph.setLocation(v, x, y);
		return v;
	}

	void compact(short type) {
		OrthogonalCompactor compactor = new OrthogonalCompactor();
		compactor.setSpacing(20);
		compactor.setCompactorType(type);
		compactor.attachGraph(new EdgeLabelHost() {
			public boolean accepts(Node node) {
				return true;
			}

			public Object getLayoutData() {
				return graph;
			}

			public void setLabelCount(Edge edge, int count) {
			}

			public EdgeInfo getEdgeInfo(Edge edge) {
				return null;
			}

			public boolean isDummy(Edge edge) {
				return false;
			}

			public String getDirection(Edge edge) {
				return ">";
			}

			public void labelMoved(Node labelNode) {
			}
		});
		compactor.setStats(stats);
		compactor.runCompaction();
	}

	@Test
	void nodesOfARowMoveLeftUpToTheSpacing() {
		compact((short) 0);

		assertEquals(0, graph.getX(a));
		assertEquals(50, graph.getX(b));
		assertEquals(100, graph.getX(c));
		// the node in another row keeps clear of nothing
		assertEquals(0, graph.getX(below));
		assertEquals(4, stats.dummyNodes);
		assertEquals(2, stats.edgeCount);
		assertEquals(2, stats.iterations);
		assertEquals(300, stats.maxShift);
	}

}
