package com.velmetia.obf.qb;

import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.pl.NodeLayouter;

/**
 * Stands in for the partial layouter of the embedded layout library, which the edge layout factory
 * configures for incremental runs and which stands in no part. The nodes marked under
 * FlagMapKeys.INCLUDED_NODES are placed next to their neighbours and clear of the other nodes,
 * which keep their places (the project's placing of com.velmetia.obf.pl.NodeLayouter); the edges at the
 * placed nodes are then marked under {@link #ROUTE_EDGE_KEY} and routed by the stage set with setRoutingStage,
 * else by the router set with setRouter. With no node marked, or no node left in place, only the router
 * runs. The settings made through setStyle, setFirst, setDistance, setSecond, setThird and setMode have no counterpart in the
 * project's algorithms: they are kept and don't change the result.
 */
public class PartialLayouter extends AbstractLayouter2 {

	/**
	 * The key the routing stage handed to setRoutingStage reads the edges to route from.
	 */
	public static final Object ROUTE_EDGE_KEY = "y.layout.partial.PartialLayouter.ROUTE_EDGE_DPKEY";

	private LayoutStage router;
	private LayoutStage routingStage;
	private byte style;
	private boolean first;
	private int distance;
	private boolean second;
	private boolean third;
	private byte mode;

	public void setRouter(LayoutStage router) {
		this.router = router;
	}

	public void setRoutingStage(LayoutStage routingStage) {
		this.routingStage = routingStage;
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	public void setFirst(boolean value) {
		this.first = value;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setSecond(boolean value) {
		this.second = value;
	}

	public void setThird(boolean value) {
		this.third = value;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	protected boolean canLayoutCore(GraphLayoutBase graph) {
		return true;
	}

	protected void doLayoutCore(GraphLayoutBase graph) {
		DataProvider marks = graph.getDataProvider(FlagMapKeys.INCLUDED_NODES);
		EdgeMap placedEdges = marks != null ? NodeLayouter.placeMarked(graph, marks) : null;
		if (placedEdges != null && routingStage != null) {
			graph.addDataProvider(ROUTE_EDGE_KEY, placedEdges);
			routingStage.doLayout(graph);
			graph.removeDataProvider(ROUTE_EDGE_KEY);
		} else if (router != null) {
			router.doLayout(graph);
		}
		if (placedEdges != null) {
			graph.disposeEdgeMap(placedEdges);
		}
	}
}
