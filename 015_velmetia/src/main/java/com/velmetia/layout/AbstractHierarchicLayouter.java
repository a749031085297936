package com.velmetia.layout;

import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.labels.LayoutStage;
import com.velmetia.layout.hierarchic.ClassicLayerSequencer;
import com.velmetia.layout.hierarchic.MementoSequencer;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.partition.ComponentCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The hierarchic layout: the nodes are put in layers so that edges point downwards where they can
 * (the layerer), the nodes of each layer are ordered to keep crossings few (the sequencer), and
 * the layers become rows of coordinates (the drawer). An edge that spans several layers gets a
 * bend in each layer it passes; edges the layerer reversed get their direction back.
 */
public class AbstractHierarchicLayouter extends AbstractLayouter2 {
	/**
	 * The key of the nodes' roles: REGULAR_NODE_ROLE for the graph's own nodes, DUMMY_NODE_ROLE for
	 * the nodes a layouter adds for the time of a layout.
	 */
	public static final Object NODE_ROLE_KEY = "AbstractHierarchicLayouter.NODE_ROLE_KEY";
	public static final Object REGULAR_NODE_ROLE = "AbstractHierarchicLayouter.REGULAR_NODE_ROLE";
	public static final Object DUMMY_NODE_ROLE = "AbstractHierarchicLayouter.DUMMY_NODE_ROLE";
	/**
	 * Layout modes: the incremental mode places the elements into the drawing as it stands, the
	 * other lays the graph out from scratch.
	 */
	public static final byte LAYOUT_MODE_INCREMENTAL = 0;
	public static final byte LAYOUT_MODE_FROM_SCRATCH = 1;
	/**
	 * Layout styles (the drawer): polyline rows, or rows whose chains are straightened.
	 */
	public static final byte LAYOUT_STYLE_POLYLINE = 0;
	public static final byte LAYOUT_STYLE_BALANCED = 1;
	/**
	 * Layering strategies: layers along the edges, or all nodes in one layer.
	 */
	public static final byte LAYERING_HIERARCHICAL = 0;
	public static final byte LAYERING_SINGLE_LAYER = 1;

	private LayerAssigner2 layerer = new LayerAssigner();
	private RouteCalculator layerSequencer = new ClassicLayerSequencer();
	private Layout drawer = new PolylineDrawer();
	private byte layoutMode = LAYOUT_MODE_FROM_SCRATCH;
	private final Context mementoSupport = new Context();

	public void setLayoutMode(byte mode) {
		this.layoutMode = mode;
	}

	public boolean isIncremental() {
		return layoutMode == LAYOUT_MODE_INCREMENTAL;
	}

	public void setLayoutStyle(byte style) {
		this.drawer = style == LAYOUT_STYLE_BALANCED ? (Layout) new BalancedLayout() : new PolylineDrawer();
	}

	public void setLayeringStrategy(byte strategy) {
		this.layerer = strategy == LAYERING_SINGLE_LAYER ? (LayerAssigner2) new UnitSequencer() : new LayerAssigner();
	}

	/**
	 * The memento of the layout: the order of the nodes in their layers, kept under the nodes'
	 * ids (LayoutStage.NODE_ID_KEY) from one layout to the next.
	 */
	public MementoSupport getMementoSupport() {
		return mementoSupport;
	}

	/**
	 * Clears the memento's flags and the group it is used for; the memento stays.
	 */
	public void resetState() {
		mementoSupport.flags = 0;
		mementoSupport.currentGroupId = null;
	}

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

		NodeList[] layers = createLayers(graph, layerMap, layerCount);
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
	 * Orders the nodes of each layer. With a memento set and node ids on the graph, the order is
	 * recorded in the memento, or, with flag 2 set, taken from it; a node without a recorded
	 * place makes the sequencer order the layers afresh.
	 */
	protected NodeList[] createLayers(GraphLayoutBase graph, NodeMap layerMap, int layerCount) {
		Object memento = mementoSupport.getMemento();
		DataProvider ids = graph.getDataProvider(LayoutStage.NODE_ID_KEY);
		if (memento == null || ids == null) {
			return layerSequencer.calculateRoutes(graph, layerMap, layerCount);
		}
		MementoSequencer sequencer = new MementoSequencer();
		sequencer.initialize(layerSequencer, ids);
		sequencer.restoreState(memento);
		if (mementoSupport.hasFlag((byte) 2)) {
			try {
				return sequencer.calculateRoutes(graph, layerMap, layerCount);
			} catch (IllegalStateException newNode) {
				// a node new since the memento was recorded
			}
		}
		sequencer.setRestoring(true);
		NodeList[] layers = sequencer.calculateRoutes(graph, layerMap, layerCount);
		sequencer.saveState(memento);
		return layers;
	}

	/**
	 * The memento of a hierarchic layout (a map, see createMemento), the flags of its use (1: the
	 * layering, 2: the sequencing is taken from it) and the group node whose contents are laid out.
	 */
	public static class Context implements MementoSupport {
		private Object memento;
		private int flags;
		private Object currentGroupId;

		public Object getMemento() {
			return memento;
		}

		public void setMemento(Object memento) {
			this.memento = memento;
		}

		public Object createMemento() {
			return new HashMap();
		}

		public boolean hasFlag(byte flag) {
			return (flags & flag) != 0;
		}

		public void setFlag(byte flag, boolean set) {
			flags = set ? flags | flag : flags & ~flag;
		}

		public void setCurrentGroupId(Object groupId) {
			this.currentGroupId = groupId;
		}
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
