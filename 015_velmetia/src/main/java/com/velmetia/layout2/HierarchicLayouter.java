package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayoutDecorator;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.layout.AbstractHierarchicLayouter;
import com.velmetia.layout.LayerAssigner2;
import com.velmetia.layout.PolylineDrawer;
import com.velmetia.layout.RouteCalculator;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.layout2.DefaultArranger;

import java.util.HashMap;
import java.util.Map;

/**
 * The hierarchic layouter of the layered layout. Its phases read only its mode flag, which stays
 * 0, the normal mode; no caller sets it.
 */
public class HierarchicLayouter {
	public static int mode;

	/**
	 * The key of the marks of the nodes that an incremental layering places into the layers that
	 * stand.
	 */
	public static final Object INCREMENTAL_NODES_KEY = "com.velmetia.layout2.HierarchicLayouter.INCREMENTAL_NODES_KEY";

	/**
	 * The keys of the incremental hints, of the layer value holders, and of the edge and node
	 * descriptors (a RouteInfo per edge, a PortModel per node) a layout run reads.
	 */
	public static final Object INCREMENTAL_HINTS_KEY = "com.velmetia.layout2.HierarchicLayouter.INCREMENTAL_HINTS_KEY";
	public static final Object LAYER_VALUE_HOLDER_KEY = "com.velmetia.layout2.HierarchicLayouter.LAYER_VALUE_HOLDER_KEY";
	public static final Object EDGE_DESCRIPTOR_KEY = "com.velmetia.layout2.HierarchicLayouter.EDGE_DESCRIPTOR_KEY";
	public static final Object NODE_DESCRIPTOR_KEY = "com.velmetia.layout2.HierarchicLayouter.NODE_DESCRIPTOR_KEY";

	private Layerer layerer = new DefaultLayerer(new PhaseRunner(new com.velmetia.layout.LayerAssigner()));
	private Arranger sorter = new DefaultArranger();
	private Layering incrementalSolver = new ResolvedEdge();
	private LabelLayouter labelTranslator = new LabelLayoutDecorator();
	private LayoutListener layoutListener;
	private Assigner portAssigner;
	private long limit = Long.MAX_VALUE;
	private final Map userData = new HashMap();

	public Layerer getLayerer() {
		return layerer;
	}

	public void setLayerer(Layerer layerer) {
		this.layerer = layerer;
	}

	public Arranger getSorter() {
		return sorter;
	}

	public void setSorter(Arranger sorter) {
		this.sorter = sorter;
	}

	public Layering getIncrementalSolver() {
		return incrementalSolver;
	}

	public LabelLayouter getLabelTranslator() {
		return labelTranslator;
	}

	public LayoutListener getLayoutListener() {
		return layoutListener;
	}

	public void setLayoutListener(LayoutListener layoutListener) {
		this.layoutListener = layoutListener;
	}

	/**
	 * The layer sorter.
	 */
	public Arranger getKindProvider() {
		return sorter;
	}

	public Assigner getPortAssigner() {
		return portAssigner;
	}

	public void setPortAssigner(Assigner portAssigner) {
		this.portAssigner = portAssigner;
	}

	/**
	 * The time limit of a run in milliseconds; kept for the phases, the built ones run unlimited.
	 */
	public void setLimit(long limit) {
		this.limit = limit;
	}

	public Object getUserData(Object key) {
		return userData.get(key);
	}

	public void setUserData(Object key, Object value) {
		userData.put(key, value);
	}

	public boolean isApplicable(GraphLayoutBase graph) {
		return true;
	}

	public SequenceConstraints findRightPoint(GraphLayoutBase graph) {
		return new SequenceConstraints2(graph);
	}

	public ConstraintRegistryApi createConstraintRegistry(Graph graph) {
		return new ConstraintRegistry(graph);
	}

	/**
	 * Lays the graph out in layers: the layerer fills the layers (edges against them are turned
	 * for the time of the layout), the sorter orders each layer (long edges run through one dummy
	 * node per layer they pass), and the polyline drawer of the hierarchic layouter gives the
	 * coordinates, with the placer's distances and the minimum layer distance of the user data.
	 * The layout listener is told before and after (with the layers of the graph's nodes).
	 */
	public void doLayout(GraphLayoutBase graph) {
		final RankAssigner.Layers layers = new RankAssigner.Layers();
		if (layoutListener != null) {
			layoutListener.beforeLayout(graph, layers, null, null);
		}
		AbstractHierarchicLayouter engine = new AbstractHierarchicLayouter();
		engine.setLabelLayouterEnabled(false);
		engine.setParallelEdgeLayouterEnabled(false);
		engine.setComponentStageEnabled(false);
		final RankAssigner ranks = new RankAssigner(layerer);
		engine.setLayerer(new LayerAssigner2() {
			public int assignLayer(GraphLayoutBase g, NodeMap layerMap, EdgeList backEdges) {
				return ranks.assignRanks(g, layerMap, backEdges) + 1;
			}
		});
		engine.setLayerSequencer(new RouteCalculator() {
			public NodeList[] calculateRoutes(GraphLayoutBase g, NodeMap layerMap, int layerCount) {
				for (int i = 0; i < layerCount; i++) {
					layers.insertLayer((byte) 0, i);
				}
				for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
					layers.getLayer(layerMap.getInt(nc.node())).addNode(nc.node());
				}
				sorter.arrange(g, layers, null, null);
				NodeList[] result = new NodeList[layerCount];
				for (int i = 0; i < layerCount; i++) {
					result[i] = layers.getLayer(i).getNodes();
				}
				return result;
			}
		});
		PolylineDrawer drawer = new PolylineDrawer();
		if (incrementalSolver instanceof ResolvedEdge) {
			drawer.setNodeDistance(((ResolvedEdge) incrementalSolver).getNodeToNodeDistance());
			drawer.setEdgeSpacing(((ResolvedEdge) incrementalSolver).getEdgeToEdgeDistance());
		}
		Object layerDistance = userData.get("DefaultEdgeRouter.defaultMinLayerDistance");
		if (layerDistance instanceof Number) {
			drawer.setLayerDistance(((Number) layerDistance).doubleValue());
		}
		engine.setDrawer(drawer);
		engine.doLayout(graph);
		// the dummy nodes of long edges are gone again
		for (int i = 0; i < layers.size(); i++) {
			NodeList kept = new NodeList();
			for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
				if (graph.contains(nc.node())) {
					kept.add(nc.node());
				}
			}
			layers.getLayer(i).setNodes(kept);
		}
		if (layoutListener != null) {
			layoutListener.afterLayout(graph, layers, null, null);
		}
	}

	/** The key under which the graph holds its layered layout. */
	public static final Object LAYER_KEY = "com.velmetia.layout2.HierarchicLayouter.LAYER_KEY";

	/** The key of the marks of the nodes whose sequence constraints count (the partition set). */
	public static final Object partitionSetKey = "com.velmetia.layout2.HierarchicLayouter.partitionSetKey";
}
