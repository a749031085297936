/*
 * Provides the node and edge geometry of a graph for layout code, on top of subclass-supplied
 * accessors that return a NodeBox per node and an EdgeLayout per edge. Node boxes hold a top-left
 * location and a size, and centers are derived from them. Edge layouts hold bend points plus
 * source and target offsets measured from the end nodes' centers, so absolute end points are
 * computed by adding the current node center. Path methods combine ends and bends into one point
 * sequence, or split such a sequence back into offsets and bends. A large set of methods are
 * aliases that route to the same few implementations under other names.
 */
package com.velmetia.labels;

import com.velmetia.obf.geometry.PointCursor;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.util.context.Context;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Subclasses supply createContext and the six abstract lookups; every geometry method below reads
 * or writes node and edge data only through getNodeBox and getEdgePath.
 */
public abstract class GraphLayoutBase extends Graph implements LayoutModel {

	public static int sentinel;
	public static int debugFlag;
	public static int controlMode;

	public GraphLayoutBase() {
	}

	/**
	 * Passes the graph's full node cursor, so the three-argument constructor is used with all of
	 * g's nodes.
	 */
	public GraphLayoutBase(GraphLayoutBase g) {
		this(g, g.nodes());
	}

	public GraphLayoutBase(GraphLayoutBase g, Cursor nodeIt) {
		super(g, nodeIt);
	}

	/**
	 * Creates a new instance of the context implementation class.
	 */
	protected abstract Context createContext();

	public abstract NodeBox getNodeBox(Node v);

	public abstract EdgeLayout getEdgePath(Edge e);

	public abstract EdgeInfo[] getNodePorts(Node v);

	public abstract Bond[] getEdgePorts(Edge e);

	public abstract Node getNodeOwner(EdgeInfo ei);

	public abstract Edge getEdgeOwner(Bond b);

	public NodeBox nodeBox(Object node) {
		return getNodeBox((Node) node);
	}

	public EdgeLayout edgePath(Object edge) {
		return getEdgePath((Edge) edge);
	}

	public EdgeInfo[] nodePorts(Object node) {
		return getNodePorts((Node) node);
	}

	public Bond[] edgePorts(Object edge) {
		return getEdgePorts((Edge) edge);
	}

	/**
	 * The center is the box's left edge plus half its width; a box at x 10 with width 4 has its
	 * center at x 12.
	 */
	public double centerX(Node v) {
		NodeBox box = getNodeBox(v);
		return box.getX() + box.getWidth() / 2.0;
	}

	public double centerY(Node v) {
		NodeBox box = getNodeBox(v);
		return box.getY() + box.getHeight() / 2.0;
	}

	public Point getNodeCenter(Node v) {
		return new Point(centerX(v), centerY(v));
	}

	public double getNodeX(Node v) {
		return getNodeBox(v).getX();
	}

	public double getNodeY(Node v) {
		return getNodeBox(v).getY();
	}

	public Point getNodeLocation(Node v) {
		NodeBox box = getNodeBox(v);
		return new Point(box.getX(), box.getY());
	}

	public double getNodeWidth(Node v) {
		return getNodeBox(v).getWidth();
	}

	public double getNodeHeight(Node v) {
		return getNodeBox(v).getHeight();
	}

	public Size2 getNodeSize(Node v) {
		return new Size2(getNodeWidth(v), getNodeHeight(v));
	}

	public Rectangle2 getNodeBounds(Node v) {
		return new Rectangle2(getNodeLocation(v), getNodeSize(v));
	}

	public void setNodeCenter(Node v, Point p) {
		setNodeCenter(v, p.getX(), p.getY());
	}

	/**
	 * Subtracts half the current size from the given center, so the size stays as it is; center
	 * (12, 5) with a 4 by 2 box gives location (10, 4).
	 */
	public void setNodeCenter(Node v, double x, double y) {
		NodeBox box = getNodeBox(v);
		box.setLocation(x - box.getWidth() / 2.0, y - box.getHeight() / 2.0);
	}

	public void setNodeSize(Node v, double w, double h) {
		getNodeBox(v).setSize(w, h);
	}

	public void setNodeSize(Node v, Size2 size) {
		setNodeSize(v, size.getWidth(), size.getHeight());
	}

	public void setNodeLocation(Node v, double x, double y) {
		getNodeBox(v).setLocation(x, y);
	}

	public void setNodeLocation(Node v, Point p) {
		setNodeLocation(v, p.getX(), p.getY());
	}

	/**
	 * Shifts only the location by the given deltas; the width and height are not touched.
	 */
	public void moveNode(Node v, double dx, double dy) {
		NodeBox box = getNodeBox(v);
		box.setLocation(box.getX() + dx, box.getY() + dy);
	}

	/**
	 * Collects only the bend points, in index order from 0, not the source or target end points.
	 */
	public Path getEdgePoints(Edge e) {
		final EdgeLayout el = getEdgePath(e);
		ArrayList list = new ArrayList(el.pointCount());

		for (int i = 0; i < el.pointCount(); ++i) {
			list.add(el.getPoint(i));
		}
		return new Path(list);
	}

	/**
	 * Same bend-only traversal as getEdgePoints, but into an EdgeList2; restoreBends appends these
	 * lists one after another to rebuild a merged bend sequence.
	 */
	public EdgeList2 getEdgePointList(Edge e) {
		final EdgeLayout el = getEdgePath(e);
		EdgeList2 ll = new EdgeList2();

		for (int i = 0; i < el.pointCount(); ++i) {
			ll.add(el.getPoint(i));
		}
		return ll;
	}

	/**
	 * Builds source point, then the bends, then target point, so an edge with k bends yields k + 2
	 * points and an edge without bends yields exactly two.
	 */
	public Path getEdgeWithEnds(Edge e) {
		ArrayList list = new ArrayList();

		list.add(getSourcePoint(e));
		PointCursor pc = getEdgePoints(e).pointCursor();
		while (true) {
			if (!pc.isValid()) {
				break;
			}
			list.add(pc.current());
			pc.next();
		}

		list.add(getTargetPoint(e));
		return new Path(list);
	}

	public EdgeList2 getEdgeWithEndsList(Edge e) {
		EdgeList2 list = new EdgeList2();
		list.add(getSourcePoint(e));
		PointCursor pc = getEdgePoints(e).pointCursor();
		while (true) {
			if (!pc.isValid()) {
				break;
			}
			list.add(pc.current());
			pc.next();
		}

		list.add(getTargetPoint(e));
		return list;
	}

	/**
	 * The first point of the path becomes the source end, the last point becomes the target end,
	 * and the points between become bends. Ends are turned into offsets from the nodes' current
	 * centers, so the nodes should already be at their final positions before this is called.
	 */
	public void setEdgePath(Edge e, Path path) {
		EdgeLayout el = getEdgePath(e);
		el.clearPoints();

		PointCursor pc = path.pointCursor();
		setSourcePoint(e, pc.point());

		Point lastPoint = path.lastPoint();

		pc.next();
		while (pc.current() != lastPoint) {
			Point p = pc.point();
			el.addPoint(p.getX(), p.getY());
			pc.next();
		}
		setTargetPoint(e, lastPoint);
	}

	public void setEdgePath(Edge e, EdgeList2 path) {
		EdgeLayout el = getEdgePath(e);
		el.clearPoints();

		Cursor pc = path.cursor();
		setSourcePoint(e, (Point) pc.current());

		Point lastPoint = (Point) path.last();

		pc.next();
		// Ends the loop by reference comparison with the list's last element, not by equality of
		// coordinates.
		while (pc.current() != lastPoint) {
			Point p = (Point) pc.current();
			el.addPoint(p.getX(), p.getY());
			pc.next();
		}
		setTargetPoint(e, lastPoint);
	}

	/**
	 * Replaces the bends only; the source and target offsets of the edge keep their values.
	 */
	public void setEdgeBends(Edge e, Path path) {
		EdgeLayout el = getEdgePath(e);

		// loesche alle vorhandenen Bends
		el.clearPoints();

		// add bends
		PointCursor pc = path.pointCursor();
		while (pc.isValid()) {
			Point p = pc.point();
			el.addPoint(p.getX(), p.getY());
			pc.next();
		}
	}

	public void setEdgeBends(Edge e, EdgeList2 path) {
		EdgeLayout el = getEdgePath(e);

		// loesche alle vorhandenen Bends
		el.clearPoints();

		// add bends
		ListCell c = path.firstCell();
		// Walks the list cell by cell from the first cell until next() returns null, so an empty
		// list leaves the edge with no bends.
		while (c != null) {
			Point p = (Point) c.getData();
			el.addPoint(p.getX(), p.getY());
			c = c.next();
		}
	}

	public void setEdgeEnds(Edge e, Point src, Point tgt) {
		setSourcePoint(e, src);
		setTargetPoint(e, tgt);
	}

	public Point getSourcePortOffset(Edge e) {
		return getEdgePath(e).getSourceOffset();
	}

	public Point getTargetPortOffset(Edge e) {
		return getEdgePath(e).getTargetOffset();
	}

	public void setSourcePortOffset(Edge e, Point offset) {
		getEdgePath(e).setSourceOffset(offset);
	}

	public void setTargetPortOffset(Edge e, Point offset) {
		getEdgePath(e).setTargetOffset(offset);
	}

	/**
	 * A null offset means the end sits at the node's center; otherwise the offset is added to the
	 * current center, so center (12, 5) with offset (3, -1) gives (15, 4).
	 */
	public Point getSourcePoint(Edge e) {
		Point offset = getEdgePath(e).getSourceOffset();

		if (offset == null)
			return getNodeCenter(e.source());

		return new Point(centerX(e.source()) + offset.getX(), centerY(e.source())
				+ offset.getY());
	}

	public Point getTargetPoint(Edge e) {
		Point offset = getEdgePath(e).getTargetOffset();

		if (offset == null)
			return getNodeCenter(e.target());

		return new Point(centerX(e.target()) + offset.getX(), centerY(e.target())
				+ offset.getY());
	}

	public void setSourcePoint(Edge e, Point p) {
		// Stores the point relative to the current source center, so moving the node later moves
		// this end with it because getSourcePoint adds the center back.
		Point offset = new Point(p.getX() - centerX(e.source()), p.getY()
				- centerY(e.source()));
		getEdgePath(e).setSourceOffset(offset);
	}

	public void setTargetPoint(Edge e, Point p) {
		Point offset = new Point(p.getX() - centerX(e.target()), p.getY()
				- centerY(e.target()));
		getEdgePath(e).setTargetOffset(offset);
	}

	public EdgeList createEdgeCursor() {
		return new EdgeList(edges());
	}

	/**
	 * Node boxes contribute their full extent, while edges contribute only their bend points; edge
	 * end points are not counted here.
	 */
	public Rectangle getBoundingBox() {

		double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
		// The maxima start at the most negative double so that the first node or bend always
		// replaces them.
		double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
		for (NodeCursor nc = nodes(); nc.isValid(); nc.next()) {
			Node v = nc.node();
			Point p = getNodeLocation(v);
			Size2 s = getNodeSize(v);
			minx = Math.min(p.getX(), minx);
			miny = Math.min(p.getY(), miny);
			maxx = Math.max(p.getX() + s.getWidth(), maxx);
			maxy = Math.max(p.getY() + s.getHeight(), maxy);
		}
		for (EdgeCursor ec = edges(); ec.isValid(); ec.next()) {
			Edge e = ec.edge();
			Path pl = getEdgePoints(e);

			for (Cursor pc = pl.cursor(); pc.isValid(); pc.next()) {
				Point p = (Point) pc.current();
				minx = Math.min(p.getX(), minx);
				miny = Math.min(p.getY(), miny);
				maxx = Math.max(p.getX(), maxx);
				maxy = Math.max(p.getY(), maxy);
			}
		}

		// The minima still hold their start value only when no node and no bend contributed, and
		// then an empty rectangle with width and height of -1 is returned.
		if (minx == Double.MAX_VALUE && miny == Double.MAX_VALUE) {
			return new Rectangle(0, 0, -1, -1);
		}
		// Rounds outward to whole coordinates: minx 1.5 and maxx 4.2 give x 1 and width 4.
		double minX = Math.floor(minx);
		double minY = Math.floor(miny);
		double maxX = Math.ceil(maxx);
		double maxY = Math.ceil(maxy);
		return new Rectangle((int)minX, (int)minY, (int)(maxX - minX) , (int)(maxY - minY));
	}

	// ---- LayoutModel

	public NodeBox getNodeLayout(Object node) {
		return getNodeBox((Node) node);
	}

	public EdgeLayout getEdgeLayout(Object edge) {
		return getEdgePath((Edge) edge);
	}

	public EdgeInfo[] getNodeBindings(Object node) {
		return getNodePorts((Node) node);
	}

	public Bond[] getEdgeBindings(Object edge) {
		return getEdgePorts((Edge) edge);
	}

	/**
	 * The LayoutModel bounds are the same integer rectangle as getBoundingBox, including its
	 * negative-size result for an empty graph.
	 */
	public Rectangle computeBounds() {
		return getBoundingBox();
	}

	// ---- the node and edge geometry under the names of the layout algorithms

	public NodeBox getNodeLayout(Node v) {
		return getNodeBox(v);
	}

	public EdgeLayout getEdgeLayout(Edge e) {
		return getEdgePath(e);
	}

	public EdgeInfo[] getNodeLabels(Node v) {
		return getNodePorts(v);
	}

	public Bond[] getEdgeLabelLayouts(Edge e) {
		return getEdgePorts(e);
	}

	public double getX(Node v) {
		return getNodeX(v);
	}

	public double getY(Node v) {
		return getNodeY(v);
	}

	public double left(Node v) {
		return getNodeX(v);
	}

	public double top(Node v) {
		return getNodeY(v);
	}

	public double getWidth(Node v) {
		return getNodeWidth(v);
	}

	public double getHeight(Node v) {
		return getNodeHeight(v);
	}

	public double width(Node v) {
		return getNodeWidth(v);
	}

	public double height(Node v) {
		return getNodeHeight(v);
	}

	public Point getCenter(Node v) {
		return getNodeCenter(v);
	}

	public double getCenterX(Node v) {
		return centerX(v);
	}

	public double getCenterY(Node v) {
		return centerY(v);
	}

	public Point getLocation(Node v) {
		return getNodeLocation(v);
	}

	public Size2 getSize(Node v) {
		return getNodeSize(v);
	}

	public Rectangle2 getBoundingBox(Node v) {
		return getNodeBounds(v);
	}

	public Rectangle2 getRectangle(Node v) {
		return getNodeBounds(v);
	}

	public Rectangle2 getBox(Node v) {
		return getNodeBounds(v);
	}

	public void setCenter(Node v, double x, double y) {
		setNodeCenter(v, x, y);
	}

	public void setCenter(Node v, Point p) {
		setNodeCenter(v, p);
	}

	public void setCenterLocation(Node v, double x, double y) {
		setNodeCenter(v, x, y);
	}

	public void setLocation(Node v, double x, double y) {
		setNodeLocation(v, x, y);
	}

	public void setLocation(Node v, Point p) {
		setNodeLocation(v, p);
	}

	public void setPosition(Node v, double x, double y) {
		setNodeLocation(v, x, y);
	}

	public void setSize(Node v, double w, double h) {
		setNodeSize(v, w, h);
	}

	public void setSize(Node v, Size2 size) {
		setNodeSize(v, size);
	}

	public void moveBy(Node v, double dx, double dy) {
		moveNode(v, dx, dy);
	}

	/**
	 * The whole path of the edge: source point, bends, target point.
	 */
	public Path getPath(Edge e) {
		return getEdgeWithEnds(e);
	}

	public void setPath(Edge e, Path path) {
		setEdgePath(e, path);
	}

	public void setPath(Edge e, EdgeList2 path) {
		setEdgePath(e, path);
	}

	/**
	 * The bends of the edge.
	 */
	public Path getPoints(Edge e) {
		return getEdgePoints(e);
	}

	public Path getBendPoints(Edge e) {
		return getEdgePoints(e);
	}

	public void setPoints(Edge e, EdgeList2 bends) {
		setEdgeBends(e, bends);
	}

	public void setPoints(Edge e, Path bends) {
		setEdgeBends(e, bends);
	}

	public Point getSourcePointAbs(Edge e) {
		return getSourcePoint(e);
	}

	public Point getTargetPointAbs(Edge e) {
		return getTargetPoint(e);
	}

	public Point startPoint(Edge e) {
		return getSourcePoint(e);
	}

	public Point endPoint(Edge e) {
		return getTargetPoint(e);
	}

	public void setSourcePointAbs(Edge e, Point p) {
		setSourcePoint(e, p);
	}

	public void setTargetPointAbs(Edge e, Point p) {
		setTargetPoint(e, p);
	}

	/**
	 * The source end as offset from the source node's center (the origin if none is set).
	 */
	public Point getSourcePointRel(Edge e) {
		// Substitutes the origin for a missing offset, which matches getSourcePoint returning the
		// plain center in that case.
		Point p = getSourcePortOffset(e);
		return p == null ? Point.ORIGIN : p;
	}

	public Point getTargetPointRel(Edge e) {
		Point p = getTargetPortOffset(e);
		return p == null ? Point.ORIGIN : p;
	}

	public void setSourcePointRel(Edge e, Point offset) {
		setSourcePortOffset(e, offset);
	}

	public void setTargetPointRel(Edge e, Point offset) {
		setTargetPortOffset(e, offset);
	}

	public NodeCursor cursor() {
		return nodes();
	}

	/**
	 * Where the edge touches its target node (its target end point).
	 */
	public Point getContactPoint(Edge e) {
		return getTargetPoint(e);
	}

	/**
	 * The width and height that the node's labels take: the largest of their boxes (zero for a
	 * node without labels).
	 */
	public Size2 getLabelSize(Node v) {
		// Width and height are maximized separately, so labels of 10 by 2 and 4 by 6 give 10 by 6,
		// and a null label array counts as no labels.
		double w = 0, h = 0;
		EdgeInfo[] labels = getNodeLabels(v);
		for (int i = 0; labels != null && i < labels.length; i++) {
			Rectangle2 box = labels[i].getBox();
			w = Math.max(w, box.getWidth());
			h = Math.max(h, box.getHeight());
		}
		return new Size2(w, h);
	}

	/** How far label segments reach beyond their nodes, in multiples of the other nodes' extent. */
	public double getExtensionFactor() {
		// Returns a fixed factor of one; subclasses can override this method to supply another
		// value.
		return 1.0;
	}
}
