package com.velmetia.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EdgeBundleRouterTest {

	/**
	 * Two edges that leave a node for the next layer with one source group run through one bundle
	 * node on a layer put in between; afterwards they come back with paths through its place.
	 */
	@Test
	void edgesOfOneSourceGroupShareABundleNode() {
		MappedGraph g = new MappedGraph();
		Map<Node, AbstractEdge> layerOf = new HashMap<>();
		RankAssigner.Layers layers = new RankAssigner.Layers();
		AbstractEdge top = layers.insertLayer((byte) 0, 0), bottom = layers.insertLayer((byte) 0, 1);
		Node a = g.createNode(), c = g.createNode(), d = g.createNode();
		top.addNode(a);
		bottom.addNode(c);
		bottom.addNode(d);
		layerOf.put(a, top);
		layerOf.put(c, bottom);
		layerOf.put(d, bottom);
		Edge ac = g.createEdge(a, c), ad = g.createEdge(a, d);
		LayoutOptions options = new LayoutOptions() {
			public Layer layerOf(Node node) {
				return new Layer() {
					public SortKey getSortKey() {
						return null;
					}

					public int getLayerIndex() {
						return layerOf.get(node).getIndex();
					}
				};
			}

			public EdgeData getEdgeData(Edge edge) {
				return new EdgeData() {
					public byte getType() {
						return 0;
					}

					public Object getSourceGroup() {
						return "S";
					}
				};
			}
		};
		g.addDataProvider(HierarchicLayouter.LAYER_KEY, x -> new LayeredLayout(g, options, null));
		SplitStrategy split = new SplitStrategy() {
			public Node createBundleNode(AbstractEdge layer, Object key) {
				Node n = g.createNode();
				layer.addNode(n);
				layerOf.put(n, layer);
				return n;
			}

			public Edge createConnector(Node from, Node to, Edge original) {
				return g.createEdge(from, to);
			}

			public Edge createEdge(Node s, Node t, Edge original, boolean keepsSource, boolean keepsTarget) {
				return g.createEdge(s, t);
			}
		};

		EdgeBundleRouter router = new EdgeBundleRouter();
		router.alignBundles(g, layers, options, split);

		assertEquals(3, layers.size());
		assertEquals(1, layers.getLayer(1).getNodes().size());
		Node bundle = layers.getLayer(1).getNodes().firstNode();
		assertFalse(g.containsEdge(ac));
		assertEquals(1, a.outDegree());
		assertEquals(2, bundle.outDegree());

		g.setCenter(bundle, new Point(50, 100));
		router.emitBundledEdges(g, layers, options);

		assertFalse(g.containsNode(bundle));
		assertTrue(g.containsEdge(ac) && g.containsEdge(ad));
		assertTrue(List.copyOf(g.getEdgeWithEndsList(ad)).contains(new Point(50, 100)));
	}
}
