package com.velmetia.layout;

import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.layout.hierarchic.ClassicLayerSequencer;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.partition.ComponentCounter;

import java.util.ArrayList;
import java.util.List;

/**
 * The hierarchic layout: the nodes are put in layers so that edges point downwards where they can
 * (the layerer), the nodes of each layer are ordered to keep crossings few (the sequencer), and
 * the layers become rows of coordinates (the drawer). An edge that spans several layers gets a
 * bend in each layer it passes; edges the layerer reversed get their direction back.
 */
public class AbstractHierarchicLayouter extends AbstractLayouter2 {
	private LayerAssigner2 layerer = new LayerAssigner();
	private RouteCalculator layerSequencer = new ClassicLayerSequencer();
	private Layout drawer = new PolylineDrawer();

	public LayerAssigner2 getLayerer() {
		return layerer;
	}

	public void setLayerer(LayerAssigner2 layerer) {
		this.layerer = layerer;
	}

	public RouteCalculator getLayerSequencer() {
		return layerSequencer;
	}

	public void setLayerSequencer(RouteCalculator layerSequencer) {
		this.layerSequencer = layerSequencer;
	}

	public Layout getDrawer() {
		return drawer;
	}

	public void setDrawer(Layout drawer) {
		this.drawer = drawer;
	}

	protected boolean canLayoutCore(GraphLayoutBase graph) {
		return true;
	}

	protected void doLayoutCore(GraphLayoutBase graph) {
		if (graph.nodeCount() == 0) {
			return;
		}
		EdgeList selfLoops = ComponentCounter.treeEdges(graph);
		NodeMap layerMap = graph.createNodeMap();
		EdgeList reversed = new EdgeList();
		int layerCount = layerer.assignLayer(graph, layerMap, reversed);

		// an edge that spans layers becomes a chain through one dummy node per layer it passes
		List longEdges = new ArrayList();
		List chains = new ArrayList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (layerMap.getInt(e.target()) - layerMap.getInt(e.source()) > 1) {
				longEdges.add(e);
			}
		}
		for (int i = 0; i < longEdges.size(); i++) {
			Edge e = (Edge) longEdges.get(i);
			int from = layerMap.getInt(e.source());
			int to = layerMap.getInt(e.target());
			Node[] chain = new Node[to - from - 1];
			Node prev = e.source();
			for (int k = 0; k < chain.length; k++) {
				chain[k] = graph.createNode();
				graph.setNodeSize(chain[k], 0, 0);
				layerMap.setInt(chain[k], from + k + 1);
				graph.createEdge(prev, chain[k]);
				prev = chain[k];
			}
			graph.createEdge(prev, e.target());
			graph.removeEdge(e);
			chains.add(chain);
		}

		NodeList[] layers = layerSequencer.calculateRoutes(graph, layerMap, layerCount);
		NodeMap fixedNodes = graph.createNodeMap();
		drawer.setFixedNodes(fixedNodes);
		drawer.applyLayout(graph, layers, layerMap);
		graph.disposeNodeMap(fixedNodes);

		// the edges come back with a bend where their chain ran
		for (int i = 0; i < longEdges.size(); i++) {
			Edge e = (Edge) longEdges.get(i);
			Node[] chain = (Node[]) chains.get(i);
			graph.reinsertEdge(e);
			Point[] bends = new Point[chain.length];
			for (int k = 0; k < chain.length; k++) {
				bends[k] = graph.getNodeCenter(chain[k]);
				graph.removeNode(chain[k]);
			}
			setPath(graph, e, bends);
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			if (!longEdges.contains(ec.edge())) {
				setPath(graph, ec.edge(), new Point[0]);
			}
		}
		for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
			OrthogonalRouter.reverseEdgeLayout(graph.getEdgePath(ec.edge()));
			graph.reverseEdge(ec.edge());
		}
		for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
			graph.reinsertEdge(ec.edge());
			setPath(graph, ec.edge(), new Point[0]);
		}
		graph.disposeNodeMap(layerMap);
	}

	/**
	 * Gives the edge the bends and lets it start and end at the centers of its nodes.
	 */
	private static void setPath(GraphLayoutBase graph, Edge e, Point[] bends) {
		EdgeLayout path = graph.getEdgePath(e);
		path.clearPoints();
		for (int i = 0; i < bends.length; i++) {
			path.addPoint(bends[i].x, bends[i].y);
		}
		graph.setSourcePortOffset(e, Point.ORIGIN);
		graph.setTargetPortOffset(e, Point.ORIGIN);
	}
}
