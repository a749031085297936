package com.velmetia.labels;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.ListCell;

/**
 * Cleans the edge paths of a laid out graph: a bend is dropped where it repeats the point before
 * it, or, with removeRedundant set (the default), where the path runs straight through it.
 */
public class LayoutCleaner implements LayoutStage {
	private static final double EPSILON = 1e-6;
	private boolean removeRedundant = true;

	public void setRemoveRedundant(boolean removeRedundant) {
		this.removeRedundant = removeRedundant;
	}

	public boolean isRemoveRedundant() {
		return removeRedundant;
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return true;
	}

	public void doLayout(GraphLayoutBase graph) {
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			EdgeList2 path = graph.getEdgeWithEndsList(ec.edge());
			boolean changed = false;
			ListCell c = path.firstCell().next();
			// the end points stay; only the bends between them are looked at
			while (c != null && c.next() != null) {
				Point prev = (Point) c.prev().info();
				Point p = (Point) c.info();
				Point next = (Point) c.next().info();
				ListCell following = c.next();
				if (p.equals(prev) || removeRedundant && onLine(prev, p, next)) {
					path.remove(c);
					changed = true;
				}
				c = following;
			}
			if (changed) {
				graph.setEdgePath(ec.edge(), path);
			}
		}
	}

	public void clean(GraphLayoutBase graph) {
		doLayout(graph);
	}

	/**
	 * True if p lies on the segment from a to b.
	 */
	private static boolean onLine(Point a, Point p, Point b) {
		double cross = (p.x - a.x) * (b.y - a.y) - (p.y - a.y) * (b.x - a.x);
		double len = Math.hypot(b.x - a.x, b.y - a.y);
		if (Math.abs(cross) > EPSILON * Math.max(1, len)) {
			return false;
		}
		double dot = (p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y);
		return dot >= -EPSILON && dot <= len * len + EPSILON;
	}
}
