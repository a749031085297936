package com.velmetia.obf.pl;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout.IncrementalHierarchicLayouter;
import com.velmetia.layout.AbstractLayout;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.pm.EdgeLayoutDescriptor;
import com.velmetia.obf.pm.NodeLayoutDescriptor;
import com.velmetia.obf.router.OrthogonalEdgeRouter;
import com.velmetia.obf.selection.SelectionModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The node layouter that the node layout factory configures: the project's incremental hierarchic
 * layouter, whose edges it routes round the other nodes with the project's orthogonal edge router
 * ({@link OrthogonalEdgeRouter}).
 * In the incremental mode (setLayoutMode(0)) only the nodes marked under
 * {@link #SELECTED_ELEMENTS}, else under FlagMapKeys.INCLUDED_NODES, are placed, next to their
 * neighbours and clear of the others, which keep their places; only the edges at the placed nodes
 * and the marked edges are routed again. The style set through setStyle, and the settings of the descriptors handed to setEdgeLayoutDescriptor and setNodeLayoutDescriptor,
 * have no counterpart in the project's algorithms: they are kept and don't change the result.
 */
public class NodeLayouter extends IncrementalHierarchicLayouter {

	/**
	 * The key of the marks of the elements that the incremental mode places.
	 */
	public static final Object SELECTED_ELEMENTS = "com.velmetia.obf.pl.NodeLayouter.SELECTED_ELEMENTS";

	/**
	 * The key under which the edges to route again are marked for the router.
	 */
	static final Object ROUTE_KEY = "com.velmetia.obf.pl.NodeLayouter.ROUTE_EDGES";

	/**
	 * Distance between placed nodes and the nodes beside them.
	 */
	private static final double GAP = 30;

	private byte style;
	private EdgeLayoutDescriptor edgeDescriptor;
	private NodeLayoutDescriptor nodeDescriptor;
	private final SelectionModel selectionModel = new SelectionModel();

	public NodeLayouter() {
		AbstractLayout drawer = (AbstractLayout) getDrawer();
		drawer.setNodeDistance(GAP);
		drawer.setLayerDistance(GAP);
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	public void setEdgeLayoutDescriptor(EdgeLayoutDescriptor edgeDescriptor) {
		this.edgeDescriptor = edgeDescriptor;
	}

	public void setNodeLayoutDescriptor(NodeLayoutDescriptor nodeDescriptor) {
		this.nodeDescriptor = nodeDescriptor;
	}

	/**
	 * The model that marks the elements to place in the incremental mode.
	 */
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public void doLayoutCore(GraphLayoutBase graph) {
		DataProvider marks = graph.getDataProvider(SELECTED_ELEMENTS);
		if (marks == null) {
			marks = graph.getDataProvider(FlagMapKeys.INCLUDED_NODES);
		}
		EdgeMap routed = isIncremental() && marks != null ? placeMarked(graph, marks) : null;
		if (routed == null) {
			// every node may have moved: every edge is routed again
			super.doLayoutCore(graph);
			routed = graph.createEdgeMap();
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				routed.setBool(ec.edge(), true);
			}
		}
		route(graph, routed);
		graph.disposeEdgeMap(routed);
	}

	/**
	 * Places the marked nodes without moving the others and returns a map that marks the edges at
	 * the placed nodes and the marked edges, to be disposed by the caller. Returns null, placing nothing, when no node
	 * stays where it is.
	 */
	public static EdgeMap placeMarked(GraphLayoutBase graph, DataProvider marks) {
		List<Rectangle2> taken = new ArrayList<Rectangle2>();
		List<Node> toPlace = new ArrayList<Node>();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (marks.getBool(nc.node())) {
				toPlace.add(nc.node());
			} else {
				taken.add(graph.getNodeBounds(nc.node()));
			}
		}
		if (taken.isEmpty()) {
			return null;
		}
		Set<Node> placed = new HashSet<Node>();
		for (Node v : toPlace) {
			Rectangle2 all = union(taken);
			Rectangle2 size = graph.getNodeBounds(v);
			double x = all.x;
			double y = all.y + all.height + GAP;
			for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
				Node w = ec.edge().opposite(v);
				if (w != v && (!toPlace.contains(w) || placed.contains(w))) {
					Rectangle2 nb = graph.getNodeBounds(w);
					x = nb.x;
					y = nb.y + nb.height + GAP;
					break;
				}
			}
			Rectangle2 box = new Rectangle2(x, y, size.width, size.height);
			for (Rectangle2 hit = hit(box, taken); hit != null; hit = hit(box, taken)) {
				box = new Rectangle2(hit.x + hit.width + GAP, box.y, box.width, box.height);
			}
			graph.setLocation(v, box.x, box.y);
			taken.add(box);
			placed.add(v);
		}
		EdgeMap edges = graph.createEdgeMap();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			edges.setBool(e, placed.contains(e.source()) || placed.contains(e.target()) || marks.getBool(e));
		}
		return edges;
	}

	/**
	 * Routes the edges that the map marks orthogonally, round the other nodes.
	 */
	private static void route(GraphLayoutBase graph, EdgeMap edges) {
		OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
		router.setMode((byte) 2);
		graph.addDataProvider(ROUTE_KEY, edges);
		router.setEdgeKey(ROUTE_KEY);
		router.doLayout(graph);
		graph.removeDataProvider(ROUTE_KEY);
	}

	private static Rectangle2 hit(Rectangle2 box, List<Rectangle2> taken) {
		for (Rectangle2 t : taken) {
			if (box.x < t.x + t.width + GAP && t.x < box.x + box.width + GAP
					&& box.y < t.y + t.height + GAP && t.y < box.y + box.height + GAP) {
				return t;
			}
		}
		return null;
	}

	private static Rectangle2 union(List<Rectangle2> boxes) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Rectangle2 b : boxes) {
			minX = Math.min(minX, b.x);
			minY = Math.min(minY, b.y);
			maxX = Math.max(maxX, b.x + b.width);
			maxY = Math.max(maxY, b.y + b.height);
		}
		return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
	}
}
