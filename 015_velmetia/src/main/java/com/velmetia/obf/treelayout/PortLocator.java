package com.velmetia.obf.treelayout;

import com.velmetia.labels.NodeBox;
import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.labels.EdgeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The ends of the edges that a placer routes: the route of an edge from a parent to a child
 * ({@link Locator}), the end of a node's incoming edge at the node ({@link Arrow}) and a point
 * that several routes share ({@link Path}). A port is set for one end of the edge: 0 the source,
 * 1 the target; the sides are those of {@link TreeLayoutPhase}.
 */
public class PortLocator {
	private static final byte NONE = -1;
	/** The side facing the path point across (left or right) or along (top or bottom) the route. */
	private static final byte ACROSS = -3;
	private static final byte ALONG = -4;

	/** The point of the box on the side (its center without a side). */
	static Point sidePoint(NodeBox box, byte side) {
		double cx = box.getX() + box.getWidth() / 2;
		double cy = box.getY() + box.getHeight() / 2;
		switch (side) {
		case TreeLayoutPhase.ORIENT_LEFT:
			return new Point(box.getX(), cy);
		case TreeLayoutPhase.ORIENT_RIGHT:
			return new Point(box.getX() + box.getWidth(), cy);
		case TreeLayoutPhase.ORIENT_UP:
			return new Point(cx, box.getY());
		case TreeLayoutPhase.ORIENT_DOWN:
			return new Point(cx, box.getY() + box.getHeight());
		default:
			return new Point(cx, cy);
		}
	}

	/** A point that the routes of several edges pass. */
	public static class Path {
		final Point point;

		public Path(Point point) {
			this.point = point;
		}
	}

	/**
	 * The route of an edge from the parent to the child's shape: out of the parent's port side,
	 * through the path point if there is one, into the child's port side (or to the end of the
	 * child's own bends), with a right-angled bend between two points that are not in line.
	 */
	public static class Locator {
		private final Flags placer;
		private final Edge edge;
		private final LayoutNode child;
		private final byte[] sides = { NONE, NONE };
		private Path path;

		Locator(Flags placer, Edge edge, LayoutNode child) {
			this.placer = placer;
			this.edge = edge;
			this.child = child;
		}

		public void setLeftPort(int end) {
			sides[end] = TreeLayoutPhase.ORIENT_LEFT;
		}

		public void setRightPort(int end) {
			sides[end] = TreeLayoutPhase.ORIENT_RIGHT;
		}

		public void setDownPort(int end) {
			sides[end] = TreeLayoutPhase.ORIENT_DOWN;
		}

		public void setPath(Path path) {
			this.path = path;
		}

		/** The port on the left or right side, the one that faces the path point. */
		public void setOutside(int end) {
			sides[end] = ACROSS;
		}

		/** The port on the top or bottom side, the one that faces the path point. */
		public void setInside(int end) {
			sides[end] = ALONG;
		}

		/** The port on the bottom side. */
		public void setOffset(int end) {
			setDownPort(end);
		}

		/**
		 * The run of the route from the path point to the left (over x, holding y): at the path's
		 * level, or at the end's box center without a path.
		 */
		public Envelope leftLine(int end) {
			Point p = runPoint(end);
			return new Envelope(-Double.MAX_VALUE, p.x, p.y);
		}

		/** The run of the route from the path point to the right. */
		public Envelope rightLine(int end) {
			Point p = runPoint(end);
			return new Envelope(p.x, Double.MAX_VALUE, p.y);
		}

		private Point runPoint(int end) {
			return path != null ? path.point
					: sidePoint(placer.graph.nodeBox(end == 0 ? edge.source() : edge.target()), NONE);
		}

		/** Routes the edge where the child now stands. */
		public void finish() {
			apply();
		}

		/**
		 * Routes the edge and takes its segments into the child's shape.
		 */
		public void apply() {
			TreeLayouter2.SubtreeShape shape = child.getShape();
			NodeBox sourceBox = placer.graph.nodeBox(edge.source());
			NodeBox targetBox = placer.graph.nodeBox(edge.target());
			facing(0, sourceBox, targetBox);
			facing(1, targetBox, sourceBox);
			Point source = sidePoint(sourceBox, sides[0]);
			Point target = sides[1] == NONE ? new Point(shape.getEndX(), shape.getEndY())
					: sidePoint(targetBox, sides[1]);
			List<Point> points = new ArrayList<>();
			points.add(source);
			Point last = source;
			boolean vertical = sides[0] == NONE || sides[0] == TreeLayoutPhase.ORIENT_DOWN
					|| sides[0] == TreeLayoutPhase.ORIENT_UP;
			if (path != null) {
				last = bend(points, last, path.point, vertical);
			}
			boolean horizontalEnd = sides[1] == TreeLayoutPhase.ORIENT_LEFT
					|| sides[1] == TreeLayoutPhase.ORIENT_RIGHT;
			bend(points, last, target, horizontalEnd);
			EdgeLayout el = placer.graph.edgePath(edge);
			el.clearPoints();
			for (int i = 1; i < points.size() - 1; i++) {
				el.addPoint(points.get(i).x, points.get(i).y);
			}
			if (sides[1] == NONE) {
				shape.addBendsTo(el);
			} else {
				placer.graph.setTargetPortOffset(edge, new Point(target.x - targetBox.getX() - targetBox.getWidth() / 2,
						target.y - targetBox.getY() - targetBox.getHeight() / 2));
			}
			placer.graph.setSourcePortOffset(edge, new Point(source.x - sourceBox.getX() - sourceBox.getWidth() / 2,
					source.y - sourceBox.getY() - sourceBox.getHeight() / 2));
			for (int i = 1; i < points.size(); i++) {
				Point a = points.get(i - 1);
				Point b = points.get(i);
				shape.addBorderSegment(a.x, a.y, b.x, b.y);
			}
		}

		/** Turns a facing port of the end into the side of its box toward the path point (or the other end). */
		private void facing(int end, NodeBox box, NodeBox other) {
			if (sides[end] != ACROSS && sides[end] != ALONG) {
				return;
			}
			Point c = sidePoint(box, NONE);
			Point to = path != null ? path.point : sidePoint(other, NONE);
			if (sides[end] == ACROSS) {
				sides[end] = to.x < c.x ? TreeLayoutPhase.ORIENT_LEFT : TreeLayoutPhase.ORIENT_RIGHT;
			} else {
				sides[end] = to.y < c.y ? TreeLayoutPhase.ORIENT_UP : TreeLayoutPhase.ORIENT_DOWN;
			}
		}

		/**
		 * Adds the corner between a and b (vertical first: below or above a) and b; returns b.
		 */
		private static Point bend(List<Point> points, Point a, Point b, boolean verticalFirst) {
			if (a.x != b.x && a.y != b.y) {
				points.add(verticalFirst ? new Point(a.x, b.y) : new Point(b.x, a.y));
			}
			points.add(b);
			return b;
		}
	}

	/**
	 * The end of a node's incoming edge at the node: the bends it makes before it reaches the node,
	 * going out from the node, and the side where it ends.
	 */
	public static class Arrow {
		private final Flags placer;
		private final Edge edge;
		private final LayoutNode node;

		Arrow(Flags placer, Edge edge, LayoutNode node) {
			this.placer = placer;
			this.edge = edge;
			this.node = node;
		}

		public void addNorthBend(int level, boolean outside) {
			addBend(0, -1, level, outside);
		}

		public void addEastBend(int level, boolean outside) {
			addBend(1, 0, level, outside);
		}

		public void addSouthBend(int level, boolean outside) {
			addBend(0, 1, level, outside);
		}

		public void addWestBend(int level, boolean outside) {
			addBend(-1, 0, level, outside);
		}

		public void setNorth(int level, boolean outside) {
			addNorthBend(level, outside);
		}

		public void setEast(int level, boolean outside) {
			addEastBend(level, outside);
		}

		public void setSouth(int level, boolean outside) {
			addSouthBend(level, outside);
		}

		public void setWest(int level, boolean outside) {
			addWestBend(level, outside);
		}

		/**
		 * A bend (level + 1) half spacings from the last bend (or the node's center) in the
		 * direction; outside measures from the node's border instead where that lies further.
		 */
		private void addBend(int dx, int dy, int level, boolean outside) {
			TreeLayouter2.SubtreeShape shape = node.getShape();
			double x = shape.getEndX();
			double y = shape.getEndY();
			if (outside) {
				double left = node.getX(), top = node.getY();
				double right = left + node.getWidth(), bottom = top + node.getHeight();
				x = dx < 0 ? Math.min(x, left) : dx > 0 ? Math.max(x, right) : x;
				y = dy < 0 ? Math.min(y, top) : dy > 0 ? Math.max(y, bottom) : y;
			}
			double step = placer.spacing * (level + 1) / 2;
			shape.addBendPoint(x + dx * step, y + dy * step);
		}

		public void setLeftPort(int end) {
			setPort(end, TreeLayoutPhase.ORIENT_LEFT);
		}

		public void setRightPort(int end) {
			setPort(end, TreeLayoutPhase.ORIENT_RIGHT);
		}

		public void setUpPort(int end) {
			setPort(end, TreeLayoutPhase.ORIENT_UP);
		}

		public void setDownPort(int end) {
			setPort(end, TreeLayoutPhase.ORIENT_DOWN);
		}

		/** The ports of the sides 0 to 3 (left, right, up, down) by their other names. */
		public void setOutside(int end) {
			setLeftPort(end);
		}

		public void setLevel(int end) {
			setRightPort(end);
		}

		public void setInside(int end) {
			setUpPort(end);
		}

		public void setOffset(int end) {
			setDownPort(end);
		}

		/** The edge ends on the side of the node's box. */
		private void setPort(int end, byte side) {
			NodeBox box = placer.graph.nodeBox(end == 0 ? edge.source() : edge.target());
			Point p = sidePoint(box, side);
			Point offset = new Point(p.x - box.getX() - box.getWidth() / 2, p.y - box.getY() - box.getHeight() / 2);
			if (end == 0) {
				placer.graph.setSourcePortOffset(edge, offset);
			} else {
				placer.graph.setTargetPortOffset(edge, offset);
			}
		}
	}
}
