package com.velmetia.layout;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Callback;
import com.velmetia.layout2.LayoutListener;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;

/**
 * Wraps the layout listener and routes the edges afterwards: an edge between nodes that stand
 * apart sideways leaves its source straight, turns at half the height between its ends, runs
 * across and enters its target straight.
 */
class EdgeRouterWrapper implements LayoutListener {
	private final LayoutListener wrapped;

	EdgeRouterWrapper(LayoutListener wrapped) {
		this.wrapped = wrapped;
	}

	LayoutListener getWrapped() {
		return wrapped;
	}

	public void beforeLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback) {
		if (wrapped != null) {
			wrapped.beforeLayout(graph, acc, options, callback);
		}
	}

	public void afterLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback) {
		if (wrapped != null) {
			wrapped.afterLayout(graph, acc, options, callback);
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Point s = graph.getSourcePoint(e);
			Point t = graph.getTargetPoint(e);
			if (e.source() == e.target() || s.x == t.x) {
				continue;
			}
			double mid = (s.y + t.y) / 2;
			EdgeLayout path = graph.getEdgePath(e);
			path.clearPoints();
			path.addPoint(s.x, mid);
			path.addPoint(t.x, mid);
		}
	}
}
