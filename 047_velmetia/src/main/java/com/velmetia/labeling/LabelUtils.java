package com.velmetia.labeling;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks and helpers that the label models share.
 */
public final class LabelUtils {

	private LabelUtils() {
	}

	/**
	 * True if the box has a coordinate or up vector that is not a finite number, or a negative
	 * width or height.
	 */
	public static boolean isInvalidBounds(LabelBox box) {
		double[] values = { box.getAnchorX(), box.getAnchorY(), box.getWidth(), box.getHeight(), box.getUpX(),
				box.getUpY() };
		for (int i = 0; i < values.length; i++) {
			if (Double.isNaN(values[i]) || Double.isInfinite(values[i])) {
				return true;
			}
		}
		return box.getWidth() < 0 || box.getHeight() < 0;
	}

	/**
	 * Moves the nodes of the cursor by dx, dy, and with them the bends of the edges whose both
	 * ends are among them.
	 */
	public static void moveNodes(GraphLayoutBase graph, NodeCursor nodes, double dx, double dy) {
		Set moved = new HashSet();
		for (nodes.toFirst(); nodes.ok(); nodes.next()) {
			moved.add(nodes.node());
			graph.moveNode(nodes.node(), dx, dy);
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (moved.contains(e.source()) && moved.contains(e.target())) {
				EdgeLayout path = graph.getEdgePath(e);
				for (int i = 0; i < path.size(); i++) {
					Point p = path.getPoint(i);
					path.setPoint(i, p.getX() + dx, p.getY() + dy);
				}
			}
		}
	}

	/**
	 * The smallest rectangle that holds the nodes of the node cursor and the end points and bends
	 * of the edges of the edge cursor; a rectangle of negative size if both are empty. The labels
	 * are not counted, so the orientation flag does not change the result.
	 */
	public static Rectangle2D getBoundingBox(GraphLayoutBase graph, NodeCursor nodes, EdgeCursor edges,
			boolean preserveOrientation) {
		Rectangle2D box = null;
		for (nodes.toFirst(); nodes.ok(); nodes.next()) {
			Rectangle2 r = graph.getNodeBounds(nodes.node());
			box = add(box, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		}
		for (edges.toFirst(); edges.ok(); edges.next()) {
			Edge e = edges.edge();
			EdgeLayout path = graph.getEdgePath(e);
			box = add(box, point(graph.getSourcePoint(e)));
			box = add(box, point(graph.getTargetPoint(e)));
			for (int i = 0; i < path.size(); i++) {
				box = add(box, point(path.getPoint(i)));
			}
		}
		return box != null ? box : new Rectangle2D.Double(0, 0, -1, -1);
	}

	private static Rectangle2D point(Point p) {
		return new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
	}

	private static Rectangle2D add(Rectangle2D box, Rectangle2D r) {
		if (box == null) {
			return r;
		}
		Rectangle2D.union(box, r, box);
		return box;
	}
}
