package com.velmetia.obf.treelayout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import java.awt.geom.Point2D;

/**
 * Switches that the layout loops read to stop early or take a shortcut. They are off.
 * <p>
 * Also the base of the node placers that lay a subtree out from the shapes of its children: the
 * placer gets the root's node shape and the children's subtree shapes, moves the children against
 * border lines, and returns the root's shape with the children merged in. The root's box starts at
 * the origin of the placer's frame.
 */
public abstract class Flags implements TreeLayoutPhase {
	public static boolean stop;
	public static boolean enabled;
	public static boolean dog;
	public static boolean opaque;
	public static boolean flag;

	/** The graph of the subtree being laid out (set while a placer call runs). */
	protected GraphLayoutBase graph;
	/** The distance kept between the shapes. */
	protected double spacing = 20.0;
	/** The move of the parent that its placement computes and that is applied last. */
	protected final Point2D.Double offset = new Point2D.Double();
	/**
	 * The orientation of the top level of the subtree. Kept only: the tree layouter moves the
	 * subtrees after the placers have run, so a placer cannot turn the finished layout.
	 */
	private final LayoutOption orientation;
	/** The shapes of single nodes and of laid out subtrees of the running call. */
	protected DataMap2 sourceBindings;
	protected DataMap2 targetBindings;
	/** The shapes moved during the running call that are not yet merged into the root's shape. */
	protected java.util.List<LayoutNode> pending = new java.util.ArrayList<>();
	/** The root's shape of the running layoutSubtree call, into which committed shapes merge. */
	LayoutNode current;

	protected Flags(LayoutOption orientation) {
		this.orientation = orientation;
	}

	/** The orientation of the top level of the subtree. */
	public LayoutOption getCompactionMode() {
		return orientation;
	}

	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	/**
	 * The side of the given child, one of the {@link TreeLayoutPhase} ORIENT constants. A placer
	 * gives it under this name or as defaultSide.
	 */
	protected byte getSideIndex(Node child) {
		return defaultSide(child);
	}

	protected byte defaultSide(Node child) {
		throw new IllegalStateException("no side rule");
	}

	/**
	 * Lays out the subtree of root from its children's shapes; side is the root's own side. A
	 * placer gives it under this name or as layoutEdge.
	 */
	protected LayoutNode layoutSubtree(Node root, byte side) {
		return layoutEdge(root, side);
	}

	protected LayoutNode layoutEdge(Node root, byte side) {
		throw new IllegalStateException("no subtree rule");
	}

	public void assignSides(Node root, DataMap sides) {
		route(root, sides);
	}

	public void route(Node root, DataMap sides) {
		graph = (GraphLayoutBase) root.getGraph();
		try {
			for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				sides.set(e.target(), toSideObject(getSideIndex(e.target())));
			}
		} finally {
			graph = null;
		}
	}

	/** These placers route no edges before the shapes are built. */
	public BendRouter createRouter(TreeLayouter2 layouter, GraphLayoutBase graph, Node child) {
		return createLayout(layouter, graph, child);
	}

	public BendRouter createLayout(TreeLayouter2 layouter, GraphLayoutBase graph, Node child) {
		return null;
	}

	/**
	 * Lays the subtree of root out. The shapes of single nodes come from nodeShapes, those of the
	 * laid out subtrees of the children from subtreeShapes. The root is put at the origin first.
	 */
	public TreeLayouter2.SubtreeShape createBinding(DataMap2 nodeShapes, DataMap2 subtreeShapes,
			GraphLayoutBase graph, Node root, byte side) {
		current = null;
		try {
			return layoutEdge(nodeShapes, subtreeShapes, graph, root, side);
		} finally {
			current = null;
			pending.clear();
		}
	}

	public TreeLayouter2.SubtreeShape layoutEdge(DataMap2 nodeShapes, DataMap2 subtreeShapes,
			GraphLayoutBase graph, Node root, byte side) {
		this.graph = graph;
		this.sourceBindings = nodeShapes;
		this.targetBindings = subtreeShapes;
		graph.nodeBox(root).setLocation(0, 0);
		return layoutSubtree(root, side).getShape();
	}

	/** A new shape of the single node v; the first one of a call is the root's. */
	protected LayoutNode getNodeShape(Node v) {
		LayoutNode shape = new LayoutNode(this, (TreeLayouter2.SubtreeShape) sourceBindings.get(v));
		if (current == null) {
			current = shape;
		}
		return shape;
	}

	/** The laid out subtree of the child v. */
	protected LayoutNode getSubtreeShape(Node v) {
		return new LayoutNode(this, (TreeLayouter2.SubtreeShape) targetBindings.get(v));
	}

	protected LayoutNode getLayoutNode(Node v) {
		return getNodeShape(v);
	}

	protected LayoutNode createLayoutNode(Node v) {
		return getSubtreeShape(v);
	}

	/** Where the edge leaves its source, from the top-left corner of the source's box. */
	protected Point getPortOffset(Edge e) {
		NodeBox box = graph.nodeBox(e.source());
		Point p = graph.getSourcePortOffset(e);
		return new Point(box.getWidth() / 2 + p.x, box.getHeight() / 2 + p.y);
	}

	/** The route of the edge from the root to the child of the given shape. */
	protected PortLocator.Locator createLocator(Edge e, LayoutNode child) {
		return new PortLocator.Locator(this, e, child);
	}

	/** The end of the incoming edge of v at the shape of v. */
	protected PortLocator.Arrow createArrow(Node v, LayoutNode shape) {
		return new PortLocator.Arrow(this, v.firstInEdge(), shape);
	}

	/** The side where the incoming edge of v must end. */
	protected com.velmetia.labels.Direction getEdgeDirection(Node v) {
		com.velmetia.labels.Direction d = com.velmetia.labels.Direction.forTarget(graph, v.firstInEdge());
		return d == null ? com.velmetia.labels.Direction.of(com.velmetia.labels.Direction.ANY) : d;
	}

	protected Object toSideObject(byte side) {
		return Byte.valueOf(side);
	}

	protected Object sideFor(byte side) {
		return toSideObject(side);
	}

	protected PortLocator.Locator getLocatorFor(Edge e, LayoutNode child) {
		return createLocator(e, child);
	}

	protected PortLocator.Arrow getArrowFor(Node v, LayoutNode shape) {
		return createArrow(v, shape);
	}

	protected com.velmetia.labels.Direction getDirection(Node v) {
		return getEdgeDirection(v);
	}

	/**
	 * A layout orientation: one of the eight turns and mirrorings of the plane that map the axes
	 * onto axes. x' = xx * x + xy * y, y' = yx * x + yy * y.
	 */
	public static final class LayoutOption {
		/** The orientation that leaves everything as it is. */
		public static final LayoutOption DEFAULT = new LayoutOption(1, 0, 0, 1);

		private final int xx, xy, yx, yy;

		public LayoutOption(int xx, int xy, int yx, int yy) {
			this.xx = xx;
			this.xy = xy;
			this.yx = yx;
			this.yy = yy;
		}

		/**
		 * The orientation that undoes this one.
		 */
		public LayoutOption inverse() {
			return new LayoutOption(xx, yx, xy, yy);
		}

		/**
		 * The image of the x axis (0) or the y axis (1).
		 */
		public Vector2 getAxis(int i) {
			return i == 0 ? new Vector2(xx, yx) : new Vector2(xy, yy);
		}

		public boolean equals(Object o) {
			if (!(o instanceof LayoutOption)) {
				return false;
			}
			LayoutOption l = (LayoutOption) o;
			return l.xx == xx && l.xy == xy && l.yx == yx && l.yy == yy;
		}

		public int hashCode() {
			return ((xx * 3 + xy) * 3 + yx) * 3 + yy;
		}
	}

	/**
	 * A vector of the plane. The sides of a box are the unit vectors north (0, -1), east (1, 0),
	 * south (0, 1) and west (-1, 0), numbered 0 to 3.
	 */
	public static final class Vector2 {
		public static final Vector2 TOP = new Vector2(0, -1);
		public static final Vector2 RIGHT = new Vector2(1, 0);
		public static final Vector2 BOTTOM = new Vector2(0, 1);
		public static final Vector2 LEFT = new Vector2(-1, 0);

		private final double x, y;

		public Vector2(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public static Vector2 of(double x, double y) {
			return new Vector2(x, y);
		}

		public static Vector2 fromPoint(Point p) {
			return new Vector2(p.x, p.y);
		}

		public static Vector2 forSide(int side) {
			switch (side) {
			case 0:
				return new Vector2(0, -1);
			case 1:
				return new Vector2(1, 0);
			case 2:
				return new Vector2(0, 1);
			default:
				return new Vector2(-1, 0);
			}
		}

		public Vector2 apply(LayoutOption lo) {
			return new Vector2(lo.xx * x + lo.xy * y, lo.yx * x + lo.yy * y);
		}

		/**
		 * The x (0) or y (1) component.
		 */
		public double get(int i) {
			return i == 0 ? x : y;
		}

		/**
		 * The side this unit vector points to.
		 */
		public int toSide() {
			if (y < 0) {
				return 0;
			}
			if (x > 0) {
				return 1;
			}
			return y > 0 ? 2 : 3;
		}

		public boolean equals(Object o) {
			return o instanceof Vector2 && ((Vector2) o).x == x && ((Vector2) o).y == y;
		}

		public int hashCode() {
			return Double.hashCode(x) * 31 + Double.hashCode(y);
		}

		/**
		 * The sign of the vector along its axis: -1 or 1 (0 for the zero vector).
		 */
		public int orientation() {
			double v = x != 0 ? x : y;
			return v < 0 ? -1 : v > 0 ? 1 : 0;
		}
	}
}
