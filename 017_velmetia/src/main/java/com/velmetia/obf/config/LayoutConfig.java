package com.velmetia.obf.config;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.keys.FlagMapKeys;

/**
 * The core of the default layout: routes edges between nodes that stay where they are. It routes
 * the edges that the data registered under the algorithm key marks (the partial layout passes its
 * route key), else those marked under FlagMapKeys.SELECTED_EDGES (the nested connections of the
 * second pass), else those marked under FlagMapKeys.INCLUDED_EDGES, else all edges. Self-loops
 * keep their route. With orthogonal routing an edge runs straight where its end nodes face each
 * other, else in three segments with the middle one halfway between the nodes; otherwise it is
 * a straight line between the node centers. Compaction and the distances are kept for the
 * orthogonal edge router of the library, which stands in no part.
 */
public class LayoutConfig implements LayoutStage {
	private double minimumNodeDistance;
	private double minimumEdgeDistance;
	private boolean orthogonalRouting;
	private byte compaction;
	private Object algorithm;

	public void setMinimumNodeDistance(double distance) {
		this.minimumNodeDistance = distance;
	}

	public void setMinimumEdgeDistance(double distance) {
		this.minimumEdgeDistance = distance;
	}

	public void setOrthogonalRouting(boolean orthogonalRouting) {
		this.orthogonalRouting = orthogonalRouting;
	}

	public void setCompaction(byte compaction) {
		this.compaction = compaction;
	}

	public void setAlgorithm(Object algorithm) {
		this.algorithm = algorithm;
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return true;
	}

	public void doLayout(GraphLayoutBase graph) {
		DataProvider selection = algorithm != null ? graph.getDataProvider(algorithm) : null;
		if (selection == null) {
			selection = graph.getDataProvider(FlagMapKeys.SELECTED_EDGES);
		}
		if (selection == null) {
			selection = graph.getDataProvider(FlagMapKeys.INCLUDED_EDGES);
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			if (!edge.isSelfLoop() && (selection == null || selection.getBool(edge))) {
				graph.setPath(edge, new Path(route(graph.getNodeBounds(edge.source()), graph.getNodeBounds(edge.target()))));
			}
		}
	}

	private Point[] route(Rectangle2 s, Rectangle2 t) {
		double scx = s.x + s.width / 2, scy = s.y + s.height / 2;
		double tcx = t.x + t.width / 2, tcy = t.y + t.height / 2;
		if (!orthogonalRouting) {
			return new Point[] { new Point(scx, scy), new Point(tcx, tcy) };
		}
		boolean below = t.y >= s.y + s.height, above = s.y >= t.y + t.height;
		boolean right = t.x >= s.x + s.width, left = s.x >= t.x + t.width;
		double sy = below ? s.y + s.height : s.y, ty = below ? t.y : t.y + t.height;
		double sx = right ? s.x + s.width : s.x, tx = right ? t.x : t.x + t.width;
		double overlapLeft = Math.max(s.x, t.x), overlapRight = Math.min(s.x + s.width, t.x + t.width);
		double overlapTop = Math.max(s.y, t.y), overlapBottom = Math.min(s.y + s.height, t.y + t.height);
		if ((below || above) && overlapLeft < overlapRight) {
			double x = (overlapLeft + overlapRight) / 2;
			return new Point[] { new Point(x, sy), new Point(x, ty) };
		}
		if ((right || left) && overlapTop < overlapBottom) {
			double y = (overlapTop + overlapBottom) / 2;
			return new Point[] { new Point(sx, y), new Point(tx, y) };
		}
		if (below || above) {
			double y = (sy + ty) / 2;
			return new Point[] { new Point(scx, sy), new Point(scx, y), new Point(tcx, y), new Point(tcx, ty) };
		}
		if (right || left) {
			double x = (sx + tx) / 2;
			return new Point[] { new Point(sx, scy), new Point(x, scy), new Point(x, tcy), new Point(tx, tcy) };
		}
		// the nodes overlap: center to center
		return new Point[] { new Point(scx, scy), new Point(tcx, tcy) };
	}
}
