/*
 * Static helpers that read and rewrite the geometry a GraphLayoutBase holds: edge bends, end
 * points and port offsets, node boxes, and label placements. They cover direction statistics over
 * edge segments, moving and aligning nodes and edges, bounding boxes with or without label boxes,
 * clipping paths at node borders, offset routing of parallel edges, self-loops, grid snapping, and
 * packing rectangles into rows or a grid. Each public method works directly on the graph or arrays
 * passed in, and the class keeps only constants between calls. Path clipping runs through
 * isPointInside and computeIntersection, the direction statistics run through countDirections, and
 * packRectangles hands near-uniform input to fillGridLayout.
 */
package com.velmetia.labels;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.geometry.Ray;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.SegmentIterator;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;
import com.velmetia.obf.util.ComparisonUtil;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for inspecting and changing the geometry of a layout graph:
 * edge paths, node positions, bounds, label bounds and rectangle packing.
 */
public class OrthogonalRouter {
	/**
	 * Strategies for packRectangles; after the rows are placed left-aligned, LAYOUT_ALIGN_END,
	 * LAYOUT_JUSTIFY and LAYOUT_CENTER shift rectangles within their rows, and any other value,
	 * LAYOUT_DEFAULT included, leaves them as placed.
	 */
	public static final int LAYOUT_DEFAULT = 1;
	public static final int LAYOUT_ALIGN_END = 2;
	public static final int LAYOUT_JUSTIFY = 3;
	public static final int LAYOUT_CENTER = 4;

	/**
	 * Used for midpoints and half sizes in alignment, as the majority threshold in
	 * isMostlyStraight, and as the cap on the end fraction in offsetEdgeBends.
	 */
	private static final double HALF = 0.5;
   
	/**
	 * Values for the alignment argument of alignNodes; ALIGN_FREE has no case there, so passing it
	 * returns without moving anything.
	 */
	public static final byte ALIGN_DISTRIBUTE = 2;
	public static final byte ALIGN_CENTER = 0;
	public static final byte ALIGN_FREE = 3;
	public static final byte ALIGN_END = 1;
	public static final byte ALIGN_START = -1;
	
	/**
	 * A single shared empty path handed to setEdgeBends whenever bends are cleared.
	 */
	private static final Path EMPTY_PATH = new Path();
	private static final Point ORIGIN = Point.ORIGIN;

	private OrthogonalRouter() {}

	// Returns the dominant direction of the edge segments, or -1 if there is none.
	public static byte dominantSide(GraphLayoutBase graph, DataMap2 selectedEdges) {
		// Starts at -1 so that the "no dominant side" answer is the default if pickSide rejects
		// every direction.
		byte result = -1;
		// Bins per direction: 0 counts segments whose y grows, 1 whose x grows, 2 whose y shrinks,
		// 3 whose x shrinks; a diagonal segment lands in two bins and a zero-length one in none.
		int[] counts = new int[4];
		int totalSegments = 0;
		EdgeCursor edges = graph.edges();
		while (edges.valid()) {
			Edge edge = edges.current();
			boolean include = false;
			// A null selection means every edge of the graph is counted.
			if (selectedEdges != null) {
				if (selectedEdges.getBool(edge))
					include = true;
			} else {
				include = true;
			}
			if (include) {
				Path pl = graph.getEdgeWithEnds(edge);
				// Points minus one gives this edge's segment count; the sum is the base for the 30
				// percent test in pickSide, so diagonal double counting can push a bin above that
				// share.
				int segs = pl.length() - 1;
				totalSegments += segs;
				SegmentIterator segCursor = pl.segments();
				while (segCursor.valid()) {
					LineSegment s = segCursor.segment();
					countDirections(s, counts);
					segCursor.next();
				}
			}
			edges.next();
		}
		// The counts and total decide the side together; see pickSide for the two thresholds.
		result = pickSide(counts, totalSegments);
		return result;
	}
	
	/**
	 * True when every counted edge is made only of horizontal and vertical segments, or when such
	 * edges outnumber the two-point edges and make up more than half of all counted edges. With a
	 * null selection all edges count; with no counted edges 0 equals 0 and the result is true.
	 */
	public static boolean isMostlyStraight(GraphLayoutBase graph, DataMap2 selectedEdges) {
		boolean result = false;
		int totalEdges = 0;
		int straightEdges = 0;
		int simpleEdges = 0;
		int[] counts = new int[4];
		EdgeCursor edges = graph.edges();
		while (edges.valid()) {
			Edge edge = edges.current();
			boolean include = false;
			if (selectedEdges != null) {
				if (selectedEdges.getBool(edge))
					include = true;
			} else {
				include = true;
			}
			if (include) {
				totalEdges++;
				Path pl = graph.getEdgeWithEnds(edge);
				// A path of exactly two points is a direct edge with no bends.
				if (pl.length() == 2)
					simpleEdges++;
				// One slanted segment is enough to mark the whole edge as not straight.
				boolean edgeStraight = true;
				SegmentIterator segCursor = pl.segments();
				while (segCursor.valid()) {
					LineSegment s = segCursor.segment();
					countDirections(s, counts);
					boolean segStraight = isAxisAligned(s);
					if (!segStraight)
						edgeStraight = false;
					segCursor.next();
				}
				if (edgeStraight)
					straightEdges++;
			}
			edges.next();
		}
		result = false;
		// Example: 10 edges, 6 straight and 3 two-point gives 6 > 3 and 6 > 5, so true; with 6
		// straight and 7 two-point the second test fails and only the all-straight case could
		// still succeed.
		if (straightEdges == totalEdges || (straightEdges > simpleEdges && straightEdges > HALF * totalEdges))
			result = true;
		return result;
	}
	
	/**
	 * Finds the least used direction by a running minimum over bins 2, 0, 3, 1 (ties keep the
	 * earlier one), takes the opposite direction as the candidate, and returns it only if it holds
	 * more than 30 percent of all segments and more than five times the count of that least used
	 * bin. Example: counts {10, 2, 0, 1} with total 12 leave bin 2 as the minimum, so candidate 0
	 * is tested: 10 > 3.6 and 10 > 0, giving 0.
	 */
	private static byte pickSide(int[] counts, int total) {
		byte result = 0;
     
		int maxIdx = 2;
		byte maxVal = 0;
     
		// Each step moves to the smaller bin and records its opposite: 0 pairs with 2, 3 with 1, 1
		// with 3, and the starting bin 2 with 0.
		if (counts[maxIdx] > counts[0]) {
			maxIdx = 0;
			maxVal = 2;
		}
		if (counts[maxIdx] > counts[3]) {
			maxIdx = 3;
			maxVal = 1;
		}
		if (counts[maxIdx] > counts[1]) {
			maxIdx = 1;
			maxVal = 3;
		}
     
		// Failing either threshold yields -1, so a spread of directions reports no dominant side.
		if ((counts[maxVal] > 0.3 * total) && (counts[maxVal] > 5 * counts[maxIdx]))
			result = maxVal;
		else
			result = -1;
		return result;
	}
	
	/**
	 * A segment counts as aligned when it is horizontal or vertical; a zero-length segment passes
	 * both tests and counts as aligned.
	 */
	private static boolean isAxisAligned(LineSegment s) {
		boolean result = false;
		Point s1 = s.start();
		Point s2 = s.end();
		if (s1.x == s2.x || s1.y == s2.y)
			result = true;
		return result;
	}
	
	/**
	 * Adds one to the x bin and one to the y bin that match the segment's direction; equal
	 * coordinates on an axis add nothing for that axis.
	 */
	private static void countDirections(LineSegment s, int[] counts) {
        Point s1 = s.start();
        Point s2 = s.end();
        if (s1.x < s2.x) {
            counts[1]++;
        } else {
            if (s1.x > s2.x)
                counts[3]++;
        }
        if (s1.y < s2.y) {
            counts[0]++;
        } else {
            if (s1.y > s2.y)
                counts[2]++;
        }
	}

	// MATH
	public static double distanceBetween(GraphLayoutBase g, Node n1, Node n2) {
		double result = 0;
		double dx = g.centerX(n1);
		double dy = g.centerY(n1);
		double dx2 = g.centerX(n2);
		double dy2 = g.centerY(n2);
		result = Point.distance(dx, dy, dx2, dy2);
		return result;
	}
	
	/**
	 * Sums the segment lengths from the source point through each bend in order to the target
	 * point. Example: source (0,0), bend (3,0), target (3,4) gives 3 + 4 = 7.
	 */
	public static double edgeLength(GraphLayoutBase g, Edge e) {
		double result = 0;
		Point a = g.getSourcePoint(e);
		double dx = a.x;
		double dy = a.y;
		EdgeLayout bends = g.getEdgePath(e);
		for (int i = 0; i < bends.size(); i++) {
			a = bends.get(i);
			double dx2 = a.x;
			double dy2 = a.y;
			// The running point (dx, dy) always holds the previous point, so each bend adds the
			// segment ending at it.
			result += Point.distance(dx, dy, dx2, dy2);
			dx = dx2;
			dy = dy2;
		}
		a = g.getTargetPoint(e);
		result += Point.distance(dx, dy, a.x, a.y);
		return result;
	}

	// EDGE
	public static void reverseEdgeLayout(EdgeLayout layout) {
		if (layout.size() > 0) {
			// The bends are copied out first because clear() empties the layout before they are
			// added back in reverse.
			List bendPoints = new ArrayList(layout.size());
			for (int i = layout.size()-1; i >=0; i--) {
				bendPoints.add(layout.get(i));
			}
			layout.clear();
			for (int i = 0; i < bendPoints.size(); i++) {
				Point p = (Point) bendPoints.get(i);
				layout.add(p.getX(), p.getY());
			}
		}			
		// The ends are swapped even when there are no bends.
		Point p1 = layout.getStart();
		Point p2 = layout.getEnd();
		
		layout.setStart(p2);
		layout.setEnd(p1);
	}
	
	/**
	 * Clears bends and also resets both port offsets to the origin.
	 */
	public static void resetPaths(GraphLayoutBase graph) {
		resetPaths(graph, true);
	}

	// removes all bends and, if requested, resets the port offsets
	public static void resetPaths(GraphLayoutBase graph, boolean unregister) {
		if (unregister) {
			Edge edge;
			EdgeCursor edges = graph.edges();
			while (edges.valid()) {
				edge = edges.current();
				// Port offsets go to the origin, so both ends attach at their node's reference
				// point again.
				graph.setSourcePortOffset(edge, ORIGIN);
				graph.setTargetPortOffset(edge, ORIGIN);
				graph.setEdgeBends(edge, EMPTY_PATH);
				edges.next();
			}
			// Returns here so the bend-only loop below does not run a second time.
			return;
		}
		Edge edge;
		EdgeCursor edges = graph.edges();
		while (edges.valid()) {
			edge = edges.current();
			graph.setEdgeBends(edge, EMPTY_PATH);
			edges.next();
		}
	}
	
	/**
	 * Same reset as resetPaths with unregistering, for a single edge.
	 */
	public static void resetEdge(GraphLayoutBase graph, Edge edge) {
		graph.setSourcePortOffset(edge, ORIGIN);
		graph.setTargetPortOffset(edge, ORIGIN);
		graph.setEdgeBends(edge, EMPTY_PATH);
	}
	
	/**
	 * Runs removeRedundantBends on every edge of the graph.
	 */
	public static void normalizeEdges(GraphLayoutBase graph) {
		EdgeCursor edges = graph.edges();
		while (edges.valid()) {
			Edge e = edges.current();
			removeRedundantBends(graph, e);
			edges.next();
		}
	}
	
	/**
	 * Removes consecutive equal points from an edge's route. The first pass walks the source point
	 * and the bends and stops at the first point equal to its predecessor; if none is found and
	 * the last bend also differs from the target point, the route is left unchanged. Edges without
	 * bends are never touched.
	 */
	public static void removeRedundantBends(GraphLayoutBase g, Edge e) {
		ListCell c;
		
		EdgeLayout el = g.edgePath(e);
		Point p = g.getSourcePoint(e);
		Point p2 = null;
		
		boolean duplicates = false;
		if (el.size() > 0) {
			for (int i = 0; i < el.size(); i++) {
				p2 = el.get(i);
				//check for duplicates
				if (p.equals(p2)) {
					duplicates = true;
					break;
				}
				p = p2;
			}
			// check last point
			if (!(duplicates || p.equals(g.getTargetPoint(e)))) return;
			
			// The route here includes both end points, so a bend equal to the source or target
			// point is also dropped.
			EdgeList2 theEl = g.getEdgeWithEndsList(e);
			p = (Point) theEl.firstCell().info();
			c = theEl.firstCell().next();
			// Each cell equal to the point before it is removed, so a run of equal points
			// collapses to its first one.
			while (c != theEl.endCell()) {
				if (c.info().equals(p))
					theEl.remove(c);
				p = (Point) c.info();
				c = c.next();
			}
			
			// The shortened list is written back through setEdgePath.
			g.setEdgePath(e, theEl);
		}
	}

	/**
	 * Shifts every bend by (dx, dy). buildPathWithMargin adds the layout's start and end to the
	 * node centers, so the ends are kept relative to their nodes and are not shifted here.
	 */
	public static void moveEdgeBy(GraphLayoutBase g, Edge e, double dx, double dy) {
		Point p;
		EdgeLayout el = g.edgePath(e);
		for (int i = el.size() - 1; i >= 0; i--) {
			p = el.get(i);
			el.set(i, p.x + dx, p.y + dy);
		}
	}

	/**
	 * Shifts the bends of every edge the cursor still yields; the cursor is left exhausted
	 * afterwards.
	 */
	public static void moveEdgesBy(GraphLayoutBase g, EdgeCursor edges, double dx, double dy) {
		EdgeLayout el;
		
		while (edges.valid()) {
			el = g.edgePath(edges.current());
			Point p;
			for (int i = el.size() - 1; i >= 0; i--) {
				p = el.get(i);
				el.set(i, p.x + dx, p.y + dy);
			}
			edges.next();			
		}
	}
	
	// NODES & EDGES
	public static void moveNodeBy(GraphLayoutBase g, Node n, double dx, double dy) {
		NodeBox box = g.nodeBox(n);
		box.setLocation(box.getX() + dx, box.getY() + dy);
	}

	/**
	 * Moves every node the cursor still yields; the cursor is left exhausted.
	 */
	public static void moveNodesBy(GraphLayoutBase g, NodeCursor nodes, double dx, double dy) {
		while (nodes.valid()) {
			Node n = nodes.node();
			NodeBox box = g.nodeBox(n);
			box.setLocation(box.getX() + dx, box.getY() + dy);
			nodes.next();
		}
	}
	
	/**
	 * Moves the bends of each listed edge and each end node of those edges by the same amount.
	 * Edges that merely connect the moved nodes but are not in the cursor keep their bends.
	 */
	public static void moveEdgesWithNodes(GraphLayoutBase g, EdgeCursor edges, double dx, double dy) {
		// The set makes a node shared by several edges move only once; two edges meeting at node A
		// still shift A by a single (dx, dy).
		Set<Node> movedNodes = new HashSet<>();
		
		while (edges.valid()) {
			Edge e = edges.current();
			movedNodes.add(e.source());
			movedNodes.add(e.target());
			moveEdgeBy(g, e, dx, dy);
			
			edges.next();
		}
		
		for (Node n : movedNodes) {
			moveNodeBy(g, n, dx, dy);
		}
	}

	/**
	 * Moves the given nodes, then the bends of edges whose both ends were among them, so those
	 * routes keep their shape relative to the nodes.
	 */
	public static void moveNodesWithEdges(GraphLayoutBase g, NodeCursor nodes, double dx, double dy) {
		// Holds the moved nodes for the membership test on each edge's two ends.
		Set movedNodes = new HashSet();

		while (nodes.valid()) {
			moveNodeBy(g, nodes.node(), dx, dy);
			movedNodes.add(nodes.node());
			nodes.next();
		}

		// only edges whose both end nodes were moved are moved as well
		EdgeCursor edges = g.edges();
		while (edges.valid()) {
			Edge e = edges.current();
			if (movedNodes.contains(e.source()) && movedNodes.contains(e.target())) {
				moveEdgeBy(g, e, dx, dy);
			}
			edges.next();
		}
	}

	// BOUNDS
	public static Rectangle2D boundsOfNodesAndEdges(GraphLayoutBase g, NodeCursor nodes, EdgeCursor edges) {
		Rectangle2D boundsOfNodes = nodeBounds(g, nodes);
		Rectangle2D boundsOfEdges = edgeBounds(g, edges);
		
		if (boundsOfNodes.getWidth() < 0) return boundsOfEdges;
		if (boundsOfEdges.getWidth() < 0) return boundsOfNodes;
		// Rectangle2D.add grows the node rectangle to also enclose the edge rectangle.
		boundsOfNodes.add(boundsOfEdges);
		return boundsOfNodes;
	}
	
	/**
	 * Returns (0, 0, -1, -1) for an empty cursor; the -1 width is the empty marker checked by
	 * boundsOfNodesAndEdges.
	 */
	public static Rectangle2D nodeBounds(GraphLayoutBase g, NodeCursor nodes) {
		if (!nodes.valid()) return new Rectangle2D.Double(0, 0, -1, -1);
		
		// Starts from extreme values so the first node box sets all four limits.
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;

		while (nodes.valid()) {
			Node n = nodes.node();
			NodeBox nb = g.getNodeBox(n);
			minX = Math.min(minX, nb.getX());
			minY = Math.min(minY, nb.getY());
			maxX = Math.max(maxX, nb.getX() + nb.getWidth());
			maxY = Math.max(maxY, nb.getY() + nb.getHeight());
			
			nodes.next();
		}
		return new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY);
	}
	
	/**
	 * Covers every bend and both end points of each edge; an empty cursor returns the (0, 0, -1,
	 * -1) empty marker.
	 */
	public static Rectangle2D edgeBounds(GraphLayoutBase g, EdgeCursor edges) {
		if (!edges.valid()) return new Rectangle2D.Double(0, 0, -1, -1);
		// Initialize with the source point of the first edge
		Point p = g.getSourcePoint(edges.current());
		double minX = p.x;
		double maxX = p.x;
		double minY = p.y;
		double maxY = p.y;
			
		while (edges.valid()) {
			Edge e = edges.current();
				
			EdgeLayout el = g.getEdgePath(e);
			for (int i = el.size() - 1; i >= 0; i--) {
				p = el.get(i);
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				minY = Math.min(minY, p.y);
				maxY = Math.max(maxY, p.y);
			}
			// check endpoints
			p = g.getSourcePoint(e);
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
			p = g.getTargetPoint(e);
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);

			edges.next();
		}
		return new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY);
	}

	/**
	 * Node and edge bounds, grown by the rectangle each node label and edge label would occupy
	 * when placed. Without includeLabels it is plain boundsOfNodesAndEdges.
	 */
	public static Rectangle2D boundsWithLabels(GraphLayoutBase g, 
																						 NodeCursor nodes, 
																						 EdgeCursor edges, 
																						 boolean includeLabels) {
		if (!includeLabels) return boundsOfNodesAndEdges(g, nodes, edges);
		EdgeInfo[] portsOfNode;
		
		Rectangle2D bRect = boundsOfNodesAndEdges(g, nodes, edges);
		
		// boundsOfNodesAndEdges ran both cursors to their ends; without the rewinds no label would
		// be visited.
		nodes.rewind();
		while (nodes.valid()) {
			// compute LabelBox
			portsOfNode = g.nodePorts(nodes.node());
			NodeBox node = g.getNodeBox(nodes.node());
		
			if (portsOfNode != null && portsOfNode.length > 0) {
				Rectangle2 labelBox = null;
				for (int i = 0; i < portsOfNode.length; i++) {
					// The label's placer turns its size, the node box and the port data into a
					// box, converted to an axis-aligned rectangle.
					labelBox = portsOfNode[i].getPlacer().place(portsOfNode[i].getLabel().getSize(), node, portsOfNode[i].getData()).toRectangle();
					// Adding both opposite corners makes the bounds enclose the whole label
					// rectangle.
					bRect.add(labelBox.x, labelBox.y);
					bRect.add(labelBox.x+labelBox.width, labelBox.y+labelBox.height);
				}
			} 

			nodes.next();
		}
		
		// GET EDGE LABEL BOXES
		Bond[] portsOfEdge;
		edges.rewind();
		while (edges.valid()) {
			portsOfEdge = g.edgePorts(edges.current());
			EdgeLayout el = g.edgePath(edges.current());
			NodeBox source = g.nodeBox(edges.current().source());
			NodeBox target = g.nodeBox(edges.current().target());
			if (portsOfEdge != null && portsOfEdge.length > 0) {
				Rectangle2 labelBox = null;
				for (int i = 0; i < portsOfEdge.length; i++) {
					// Edge labels are placed from the route and both end node boxes, so their
					// boxes depend on the current bends.
					labelBox = portsOfEdge[i].getPlacer().place(portsOfEdge[i].getLabel().getSize(), el, source, target, portsOfEdge[i].getData()).toRectangle();
					bRect.add(labelBox.x, labelBox.y);
					bRect.add(labelBox.x+labelBox.width, labelBox.y+labelBox.height);
				}
			} 
					edges.next();
		}
		return bRect;
	}
	
	// LABELS
	public static Point computeNodeLabelPoint(NodeLabelPlacer placer, Size2 size,
			NodeBox node, Object data) {
		// Center of the rectangle the placer produces for the label.
		return placer.place(size, node, data).toRectangle().center();
	}

	public static Point computeEdgeLabelPoint(EdgeLabelPlacer placer,
																						Size2 size,
																						EdgeLayout edgeLayout,
																						NodeBox sourceNode, NodeBox targetNode,
																						Object data) {
		// Center of the edge label's placed rectangle, computed from the route and both end nodes.
		return placer.place(size, edgeLayout, sourceNode, targetNode, data).toRectangle().center();
	}

	/**
	 * Routes the edges of the list beside the representative edge e. Each runs along e's path at
	 * a multiple of distance from it: all on one side, or alternating between both sides. With
	 * centered, the whole group, e included, is placed symmetrically about e's former path. The
	 * end points move with the path, so they stay at the same offsets as the bends. An edge that
	 * runs the other way than e gets the path reversed. spacing and ratio do not change this
	 * routing.
	 */
	public static void routeParallelEdges(GraphLayoutBase g, Edge e, EdgeList edges, double distance,
			boolean centered, boolean alternateSides, double spacing, double ratio) {
		// The base path is read before e is moved, so every offset below is measured from e's
		// former path.
		Point[] base = g.getPath(e).toArray();
		if (base.length < 2) {
			return;
		}
		int n = edges.size();
		// Example with three edges and distance 10: shift is -15, so e moves to -15 and the others
		// go to -5, 5 and 15, which is symmetric about the former path.
		double shift = centered ? -0.5 * n * distance : 0.0;
		if (centered) {
			g.setEdgePath(e, new Path(offsetPath(base, shift)));
		}
		int k = 0;
		for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next(), k++) {
			Edge f = ec.edge();
			double d;
			if (centered) {
				d = shift + (k + 1) * distance;
			} else if (alternateSides) {
				// Alternating gives +1, -1, +2, -2 times distance for k = 0, 1, 2, 3, because k /
				// 2 is integer division.
				d = (k / 2 + 1) * distance * (k % 2 == 0 ? 1 : -1);
			} else {
				d = (k + 1) * distance;
			}
			Point[] path = offsetPath(base, d);
			// Only the source is compared; an edge whose source differs from e's is treated as
			// running the other way and gets its points reversed.
			if (f.source() != e.source()) {
				for (int i = 0, j = path.length - 1; i < j; i++, j--) {
					Point t = path[i];
					path[i] = path[j];
					path[j] = t;
				}
			}
			g.setEdgePath(f, new Path(path));
		}
	}

	/**
	 * The path moved by d to its left side (in screen coordinates): each segment runs parallel to
	 * its original, and consecutive segments meet where their moved lines cross.
	 */
	private static Point[] offsetPath(Point[] p, double d) {
		// Callers pass at least two points, so there is at least one segment and one normal.
		int m = p.length;
		double[] nx = new double[m - 1];
		double[] ny = new double[m - 1];
		// The unit normal (dy, -dx) / len is the left side of each segment in screen coordinates,
		// where y grows downward.
		for (int i = 0; i < m - 1; i++) {
			double dx = p[i + 1].x - p[i].x;
			double dy = p[i + 1].y - p[i].y;
			double len = Math.sqrt(dx * dx + dy * dy);
			// A zero-length segment has no direction and reuses the previous normal; if it is the
			// first, its normal stays zero.
			if (len == 0) {
				nx[i] = i > 0 ? nx[i - 1] : 0;
				ny[i] = i > 0 ? ny[i - 1] : 0;
			} else {
				nx[i] = dy / len;
				ny[i] = -dx / len;
			}
		}
		Point[] q = new Point[m];
		// The first and last points have a single neighbouring segment and move along its normal
		// only.
		q[0] = new Point(p[0].x + d * nx[0], p[0].y + d * ny[0]);
		q[m - 1] = new Point(p[m - 1].x + d * nx[m - 2], p[m - 1].y + d * ny[m - 2]);
		for (int i = 1; i < m - 1; i++) {
			// cos is the cosine between the two neighbouring normals.
			double cos = nx[i - 1] * nx[i] + ny[i - 1] * ny[i];
			// Scaling the normal sum by d / (1 + cos) puts the corner at distance d from both
			// moved lines, their miter point; near a full reversal (cos at most -0.999) that
			// factor blows up, so d is used instead. Example: a right angle gives cos 0 and f = d,
			// so with normals (0,-1) and (1,0) and d = 10 the corner moves by (10, -10).
			double f = cos > -0.999 ? d / (1 + cos) : d;
			q[i] = new Point(p[i].x + f * (nx[i - 1] + nx[i]), p[i].y + f * (ny[i - 1] + ny[i]));
		}
		return q;
	}

	/**
	 * Sets every edge's source and target port offsets to the origin and leaves the bends as they
	 * are.
	 */
	public static void resetPorts(GraphLayoutBase g) {
		Point origin = Point.ORIGIN;
		EdgeCursor edges = g.edges();
		while (edges.valid()) {
			Edge edge = edges.current();
			g.setSourcePortOffset(edge, origin);
			g.setTargetPortOffset(edge, origin);
			edges.next();
		}
	}

	/**
	 * Clips the edge path at the bounds of its end nodes, without margin.
	 */
	public static Path buildPath(EdgeLayout inEL, NodeBox sourceNode, NodeBox targetNode) {
		return buildPathWithMargin(inEL, sourceNode, targetNode, 0);
	}

	/**
	 * Clips the edge's current route at its own source and target node boxes.
	 */
	public static Path buildEdgePath(GraphLayoutBase g, Edge e) {
		EdgeLayout inEL = g.getEdgePath(e);
		NodeBox sourceNode = g.getNodeBox(e.source());
		NodeBox targetNode = g.getNodeBox(e.target());

		return buildPath(inEL, sourceNode, targetNode);
	}

	/**
	 * Inflates both node boxes by margin on every side, builds the full point list with the ends
	 * taken as offsets from the box centers (inflation leaves centers unchanged), then cuts off
	 * leading points inside the source box and trailing points inside the target box, putting the
	 * border crossing in their place. Example: source box (0,0) 20x20, start offset zero, next
	 * point (50,10): the start (10,10) lies inside, so the path begins at the crossing (20,10).
	 */
	public static Path buildPathWithMargin(EdgeLayout inEL, NodeBox sourceNode, NodeBox targetNode, double margin) {
		Point sourcePosition = new Point(sourceNode.getX() - margin, sourceNode.getY() - margin);
		Size2 sourceSize = new Size2(sourceNode.getWidth() + 2*margin, sourceNode.getHeight() + 2*margin);
		Point targetPosition = new Point(targetNode.getX() - margin, targetNode.getY() - margin);
		Size2 targetSize = new Size2(targetNode.getWidth() + 2*margin, targetNode.getHeight() + 2*margin);
		
		List bends = new ArrayList(inEL.size() + 2);

		bends.add(new Point(inEL.getStart().getX() + sourcePosition.getX() + sourceSize.getWidth()/2, 
												inEL.getStart().getY() + sourcePosition.getY() + sourceSize.getHeight()/2));
		for (int i = 0; i < inEL.size(); i++)
			bends.add(inEL.get(i));
		bends.add(new Point(inEL.getEnd().getX() + targetPosition.getX() + targetSize.getWidth()/2, 
												inEL.getEnd().getY() + targetPosition.getY() + targetSize.getHeight()/2));
		Point first = (Point) bends.get(0);
		Point last = (Point) bends.get(bends.size()-1);
		
		List bends2 = new ArrayList();
		int i = 0;
		// If every point lies inside the source box there is nothing outside to keep, and an empty
		// path is returned.
		while (isPointInside(sourcePosition, sourceSize, (Point)bends.get(i))) {
			i++;
			if (i == bends.size())
				return new Path();	// empty path
		}
			
		// The crossing is taken from the last inside point toward the first outside point, so it
		// lies where the route leaves the source box.
		if (i > 0) {
			Point intr = intersectionPoint(sourcePosition, sourceSize, (Point)bends.get(i-1), (Point)bends.get(i));
			bends2.add(intr);
		}
	
		int j = bends.size() - 1;
		// The j >= i guard stops the backward scan at the first kept point, so the two clipped
		// ranges never overlap.
		while (j >= i && isPointInside(targetPosition, targetSize, (Point) bends.get(j))) {
			j--;
		}
		
		for (int k = i; k <= j; k++) {
			bends2.add(bends.get(k));
		}
		
		// The last point lies outside the target box, so there is nothing to clip at that end.
		if (j == bends.size() - 1)
			return new Path(bends2);

		// The crossing runs from the first trailing point inside the target box back toward the
		// last kept point, which gives where the route enters the target box.
		if (!bends2.isEmpty()) {
			Point lastPoint = (Point) bends2.get(bends2.size()-1);
			Point intr = intersectionPoint(targetPosition, targetSize, (Point)bends.get(j+1), lastPoint);
			bends2.add(intr);
		} else {
			bends2 = bends;
		}
		
		return new Path(bends2);
	}

	/**
	 * Tests the edge's current route against its own end node boxes with no margin.
	 */
	public static boolean isPathValid(GraphLayoutBase g, Edge e) {
		EdgeLayout inEL = g.getEdgePath(e);
		NodeBox sourceNode = g.getNodeBox(e.source());
		NodeBox targetNode = g.getNodeBox(e.target());
	
		return isPathOutsideNodes(inEL, sourceNode, targetNode, 0);	
	}
	
	// true if the path has points outside the source node and points outside the target node
	public static boolean isPathOutsideNodes(EdgeLayout inEL, NodeBox sourceNode, NodeBox targetNode, double margin) {
		Point sourcePosition = new Point(sourceNode.getX() - margin, sourceNode.getY() - margin);
		Size2 sourceSize = new Size2(sourceNode.getWidth() + 2*margin, sourceNode.getHeight() + 2*margin);
		Point targetPosition = new Point(targetNode.getX() - margin, targetNode.getY() - margin);
		Size2 targetSize = new Size2(targetNode.getWidth() + 2*margin, targetNode.getHeight() + 2*margin);
		
		List bends = new ArrayList(inEL.size() + 2);

		bends.add(new Point(inEL.getStart().getX() + sourcePosition.getX() + sourceSize.getWidth()/2, 
												inEL.getStart().getY() + sourcePosition.getY() + sourceSize.getHeight()/2));
		for (int i = 0; i < inEL.size(); i++)
			bends.add(inEL.get(i));
		bends.add(new Point(inEL.getEnd().getX() + targetPosition.getX() + targetSize.getWidth()/2, 
												inEL.getEnd().getY() + targetPosition.getY() + targetSize.getHeight()/2));
		Point first = (Point) bends.get(0);
		Point last = (Point) bends.get(bends.size()-1);
		// When the start point lies outside the source box, the source center is put in front;
		// likewise the target center is appended. These added centers also take part in the test
		// below.
		if (!isPointInside(sourcePosition, sourceSize, first))
			bends.add(0, new Point(sourcePosition.getX() + sourceSize.getWidth()/2, 
														 sourcePosition.getY() + sourceSize.getHeight()/2));
		if (!isPointInside(targetPosition, targetSize, last))
			bends.add(new Point(targetPosition.getX() + targetSize.getWidth()/2, 
												 targetPosition.getY() + targetSize.getHeight()/2));
		
		boolean result = false;
		boolean fuseStart = false;
		boolean fuseEnd = false;
	
		// fuseStart becomes true once any point lies outside the source box, fuseEnd once any lies
		// outside the target box. Example: if every point is inside the source box, fuseStart
		// stays false and the result is false.
		for (int i = 0; i < bends.size(); i++) {
			Point current = (Point) bends.get(i);
			if (!isPointInside(sourcePosition, sourceSize, current)) fuseStart = true;
			if (!isPointInside(targetPosition, targetSize, current)) fuseEnd = true;
		}
		result = fuseEnd && fuseStart;
		return result;
	}

	/**
	 * Clips the edge path at its end nodes and uses the first and last
	 * point of the clipped path as the new end points.
	 */
	public static void trimEdgeEnds(GraphLayoutBase g, Edge e) {
		// The clipped first and last points become the new end points and only the interior points
		// remain as bends.
		Path inPL = buildEdgePath(g, e);
		List inList = inPL.toList();
		// An empty clip means the whole route lies in the source box; the edge is then left
		// unchanged.
		if (inList.isEmpty()) return;
		g.setSourcePoint(e, (Point)inList.get(0));
		g.setTargetPoint(e, (Point)inList.get(inList.size()-1));
		inList.remove(inList.size()-1);
		inList.remove(0);
		g.setEdgeBends(e, new Path(inList));
	}

	/**
	 * Trims the ends of every edge of the graph in turn.
	 */
	public static void trimAllEdgeEnds(GraphLayoutBase g) {
		EdgeCursor edges = g.edges();
		while (edges.valid()) {
			Edge e = edges.current();
			trimEdgeEnds(g, e);
			edges.next();
		}
	}

	/**
	 * One line per point in the form "X: x Y: y", in the order the edge points cursor yields them.
	 */
	public static String describeBendPoints(GraphLayoutBase g, Edge e) {
		StringBuffer sb = new StringBuffer();
		PathCursor pc = g.getEdgePoints(e).cursor();
		while (pc.valid()) {
			Point p = (Point)pc.current();
			sb.append("X: " + p.getX() + " Y: " + p.getY() + "\n");
			pc.next();
		}
		return sb.toString();
	}

	/**
	 * Border points count as inside, since all four comparisons are inclusive.
	 */
	private static boolean isPointInside(Point p, Size2 s, Point p1) {
		return p1.x >= p.x && p1.y >= p.y && p1.x <= p.x + s.getWidth() && p1.y <= p.y + s.getHeight();
	}

	/**
	 * Converts the crossing from computeIntersection into this package's point type.
	 */
	private static Point intersectionPoint(Point p, Size2 s, Point p1, Point p2) {
		Point2D.Double intr = computeIntersection(p.x, p.y, s.getWidth(), s.getHeight(), p1.x, p1.y, p2.x, p2.y, null);
		return new Point(intr.x, intr.y);
	}
		
	// Point where the line from (x1, y1) towards (x2, y2) leaves the rectangle;
	// (x1, y1) itself if it lies outside the rectangle.
	private static Point2D.Double computeIntersection(double rx, double ry, double rw, double rh, double x1, double y1, double x2, double y2, Point2D.Double out) {
		// A caller-supplied point is filled in and returned; otherwise a new one is made.
		if (out == null) out = new Point2D.Double();
		if (x1 >= rx && y1 >= ry && x1 <= rx + rw && y1 <= ry + rh) {
			double dx = x2 - x1;
			double dy = y2 - y1;
			// A vertical direction leaves through the top when moving up (dy < 0) and through the
			// bottom otherwise, which includes the case where both points coincide.
			if (dx == 0.0) {
				if (dy < 0.0) { out.x = x1; out.y = ry; return out; }
				out.x = x1; out.y = ry + rh; return out;
			}
			if (dy == 0.0) {
				if (dx < 0.0) { out.x = rx; out.y = y1; return out; }
				out.x = rx + rw; out.y = y1; return out;
			}
			// find the slope of the line of intersection
			double m = dy / dx;
			// Moving right, yi is the height at which the line reaches the right side: above the
			// box it leaves through the top, within it through the right side, below it through
			// the bottom. Example: box (0,0) 20x20 from (10,10) toward (30,40) has m = 1.5 and yi
			// = 25, so it leaves through the bottom at (16.67, 20).
			if (dx > 0.0) {
				double yi = y1 + m * (rx + rw - x1);
				if (yi < ry) {
					out.x = x1 + (ry - y1) / m; out.y = ry; return out;
				}
				if (yi <= ry + rh) {
					out.x = rx + rw; out.y = yi; return out;
				}
				out.x = x1 + (ry + rh - y1) / m; out.y = ry + rh; return out;
			}
			// Moving left, the same three cases are tested at the left side.
			double yi = y1 + m * (rx - x1);
			if (yi < ry) {
				out.x = x1 + (ry - y1) / m; out.y = ry; return out;
			}
			if (yi <= ry + rh) {
				out.x = rx; out.y = yi; return out;
			}
			out.x = x1 + (ry + rh - y1) / m; out.y = ry + rh; return out;
		}
		out.x = x1;
		out.y = y1;
		return out;
	}

	/**
	 * Rounds the node's size and then its location to whole numbers.
	 */
	public static void snapNodeToGrid(GraphLayoutBase g, Node n) {
		g.setNodeSize(n, snapSize(g.getNodeSize(n)));
		g.setNodeLocation(n, snapPoint(g.getNodeLocation(n)));
	}
	
	public static void snapEdgeToGrid(GraphLayoutBase g, Edge e) {
		// Every point of the edge is rounded and the result is written back as the bends; both
		// port offsets are rounded too.
		List path = g.getEdgePoints(e).toList();
		List snapPoints = new ArrayList(path.size());
		for (int i = 0; i < path.size(); i++) {
			Point p = (Point)path.get(i);
			snapPoints.add(snapPoint(p));
		}
		g.setEdgeBends(e, new Path(snapPoints));
		g.setSourcePortOffset(e, snapPoint(g.getSourcePortOffset(e)));
		g.setTargetPortOffset(e, snapPoint(g.getTargetPortOffset(e)));
	}

	/**
	 * Snaps all edges first and then all nodes.
	 */
	public static void snapAllToGridNodes(GraphLayoutBase g) {
		EdgeCursor edges = g.edges();
		while (edges.valid()) {
			snapEdgeToGrid(g, edges.current());
			edges.next();
		}
		NodeCursor nodes = g.nodes();
		while (nodes.valid()) {
			snapNodeToGrid(g, nodes.node());
			nodes.next();
		}
	}
	
	private static Point snapPoint(Point p) {
		return new Point(roundHalfUp(p.getX()), roundHalfUp(p.getY()));
	}
	
	private static Size2 snapSize(Size2 s) {
		return new Size2(roundHalfUp(s.getWidth()), roundHalfUp(s.getHeight()));
	}
	
   /**
    * Rounds half up via floor(d + 0.5): 2.5 gives 3, -2.5 gives -2, 2.4 gives 2.
    */
   private static double roundHalfUp(double d) {
		return Math.floor(d + 0.5);
   }

	 /**
   * Routes the edge as a self-loop around the upper left corner of its source node.
   */
  public static void createSelfLoop(GraphLayoutBase g, Edge e) {
    List path = new ArrayList();
    // The source node's box fixes the loop; both ends are set below, so the loop starts and ends
    // at the same point.
    Point targetPos = g.getNodeLocation(e.source());
    Size2 targetSize = g.getNodeSize(e.source());
  	// Example with the node at (100,100) and size 40x40: both ends at (110,110), bends (110,80),
  	// (80,80), (80,110), so the loop runs 20 units above and left of the node.
  	Point p1 = new Point(targetPos.getX()+targetSize.getWidth()/4, targetPos.getY() + targetSize.getHeight()/4);
    
		Point pt1 = new Point(targetPos.getX()+targetSize.getWidth()/4, targetPos.getY()-20);
		Point pt2 = new Point(targetPos.getX()-20, targetPos.getY()-20);
		Point p2 = new Point(targetPos.getX()-20, targetPos.getY()+targetSize.getHeight()/4);
		path.add(pt1);
		path.add(pt2);
		path.add(p2);
    
    g.setEdgeBends(e, new Path(path));
    g.setSourcePoint(e, p1);
    g.setTargetPoint(e, p1);
  }

	public static void copyEdgeGeometry(GraphLayoutBase g, Edge e, Edge reverse) {
		// The reverse edge's ends are swapped; its bend list is copied in reverse order.
		g.setSourcePoint(e, g.getTargetPoint(reverse));
		g.setTargetPoint(e, g.getSourcePoint(reverse));
		// The bends go into a new list, so reversing them does not reorder the list returned for
		// the reverse edge.
		List reversedBends = new ArrayList(g.getEdgePoints(reverse).toList());
		Collections.reverse(reversedBends);
		g.setEdgeBends(e, new Path(reversedBends));
	}
	
  /**
   * Lists each node with its location, one per line, after a header line.
   */
  public static String describeNodePositions(GraphLayoutBase g) {
    StringBuffer sb = new StringBuffer();
    sb.append("Node Positions:\n");
    NodeCursor nodes = g.nodes();
    while (nodes.valid()) {
      sb.append(nodes.node() + " " + g.getNodeLocation(nodes.node()) + "\n");
      nodes.next();
    }
    return sb.toString();
  }


  /**
   * Moves every node to (0,0), then clears all bends and port offsets through resetPaths.
   */
  public static void resetNodePositions(GraphLayoutBase g) {
    NodeCursor nodes = g.nodes();
    while (nodes.valid()) {
      g.setNodeLocation(nodes.node(), new Point(0,0));	
      nodes.next();
    }
    resetPaths(g);
  }
  
//	COMPACTION
  public static int packRectangles(Rectangle2D[] in, Rectangle2D outBounds, double scale) {
		// Packs with the default strategy, which leaves each row left-aligned.
		return packRectangles(in, outBounds, scale, LAYOUT_DEFAULT);
  }

	// places the rectangles on a grid of equally sized cells; gridSize receives rows and columns
	static void fillGridLayout(Rectangle2D[] in, Rectangle2D outBounds, double scale, int[] gridSize) {
		// Empty or null input gives empty bounds and a 0 by 0 grid.
		if (in == null || in.length < 1) {
			if (outBounds != null) outBounds.setFrame(0,0,0,0);
			gridSize[1] = 0;
			gridSize[0] = 0;
			return;
		}
		// Every cell gets the largest width and the largest height found, so any rectangle fits in
		// any cell.
		double cellWidth = 0;
		double cellHeight = 0;
		for (int i = 0; i < in.length; i++) {
			cellWidth = Math.max(cellWidth, in[i].getWidth());
			cellHeight = Math.max(cellHeight, in[i].getHeight());
		}
		double totalArea = cellWidth * cellHeight * in.length;
		// totalArea / sqrt(totalArea / scale) equals sqrt(totalArea * scale), the width whose
		// aspect ratio matches scale. Example: six 10x20 rectangles with scale 1 give area 1200
		// and width about 34.6, so 3 or 4 columns, each needing 2 rows; 3x2 uses fewer cells,
		// giving 3 columns and 2 rows.
		double idealWidth = totalArea / Math.sqrt(totalArea / scale);
		// At least one column, so the row division cannot be by zero.
		int columnsLow = Math.max(1, (int) Math.floor(idealWidth / cellWidth));
		int columnsHigh = (int) Math.ceil(idealWidth / cellWidth);
		int rowsLow = (int) Math.ceil((double) in.length / columnsLow);
		int rowsHigh = (int) Math.ceil((double) in.length / columnsHigh);
		int columns;
		int rows;
		// Picks the column count that needs fewer cells; on a tie the wider option wins.
		if (columnsLow * rowsLow < columnsHigh * rowsHigh) {
			columns = columnsLow;
			rows = rowsLow;
		} else {
			columns = columnsHigh;
			rows = rowsHigh;
		}
		int row = 0;
		int column = 0;
		double maxX = 0;
		double maxY = 0;
		// Wide cells are filled row by row, tall or square cells column by column.
		if (cellWidth > cellHeight) {
			// fill row by row
			for (int i = 0; i < in.length; i++) {
				// Each rectangle keeps its own size and sits at the top left corner of its cell.
				in[i].setFrame(column * cellWidth, row * cellHeight, in[i].getWidth(), in[i].getHeight());
				maxX = Math.max(maxX, in[i].getMaxX());
				maxY = Math.max(maxY, in[i].getMaxY());
				column++;
				if (column >= columns) {
					row++;
					column = 0;
				}
			}
		} else {
			// fill column by column
			for (int i = 0; i < in.length; i++) {
				in[i].setFrame(column * cellWidth, row * cellHeight, in[i].getWidth(), in[i].getHeight());
				maxX = Math.max(maxX, in[i].getMaxX());
				maxY = Math.max(maxY, in[i].getMaxY());
				row++;
				if (row >= rows) {
					column++;
					row = 0;
				}
			}
		}
		if (outBounds != null) outBounds.setFrame(0, 0, maxX, maxY);
		gridSize[0] = rows;
		gridSize[1] = columns;
	}

	/**
	 * The Dimension carries the row count as its width and the column count as its height.
	 */
	public static Dimension packRectangleGrid(Rectangle2D[] in, Rectangle2D outBounds, double scale) {
		int[] gridSize = new int[2];
		fillGridLayout(in, outBounds, scale, gridSize);
		return new Dimension(gridSize[0], gridSize[1]);
	}

	// packs the rectangles into rows close to the given aspect ratio and returns the number of rows
  public static int packRectangles(Rectangle2D[] in, Rectangle2D outBounds, double scale, int strat) {
		// Empty or null input gives empty bounds and zero rows.
		if (in == null || in.length < 1) {
			if (outBounds != null) outBounds.setFrame(0,0,0,0);
			return 0;
		}
	   
	    double minWidth, minHeight, maxWidth, maxHeight;
	    minWidth = maxWidth = in[0].getWidth();
	    minHeight = maxHeight = in[0].getHeight();
	    for (int i = 1; i < in.length; i++) {
				double w = in[i].getWidth();
				minWidth = Math.min(minWidth, w);
				maxWidth = Math.max(maxWidth, w);
				double h = in[i].getHeight();
				minHeight = Math.min(minHeight, h);
				maxHeight = Math.max(maxHeight, h);
	    }
	   
	    // nearly uniform sizes are placed on a grid
	    if ((minHeight / maxHeight > 0.95) && (minWidth / maxWidth > 0.95)) {
				int[] arr = new int[2];
				fillGridLayout(in, outBounds, scale, arr);
				return arr[0];
	    }

		// The list holds the rectangles themselves; sorting it leaves the input array's order
		// unchanged.
		EdgeList2 inEL = new EdgeList2();
		double totalArea = 0;
		for (int i = 0; i < in.length; i++) {
			Rectangle2D r = in[i];
			inEL.add(in[i]);
			totalArea = totalArea + (r.getWidth() * r.getHeight());
		}
		// sort by descending height, then by descending width
		inEL.sort(new Comparator() {
			public int compare(Object p1, Object p2) {
				Rectangle2D r1 = (Rectangle2D) p1;
				Rectangle2D r2 = (Rectangle2D) p2;
				// Heights and widths are cut to integers before comparing, so 10.2 and 10.8 count
				// as equal heights.
				int i = ComparisonUtil.compareInts((int) r2.getHeight(), (int) r1.getHeight());
				if (i == 0)
					return ComparisonUtil.compareInts((int) r2.getWidth(), (int) r1.getWidth());
				else
					return i;
			}
		});
		double maxRowWidth = 0;
		double totalHeight = 0;
		// Starting row width: 0.9 times sqrt(totalArea * scale), at least the narrowest
		// rectangle's width.
		double idealWidth = Math.max(minWidth, 0.9 * (scale * Math.sqrt(totalArea/scale)));
		double bestRatio = Double.MAX_VALUE;
		EdgeList2 bestRows = null;
		EdgeList2 rows = new EdgeList2();

		int iterations = 0;
		// Each pass fills rows greedily up to idealWidth, scores the result against scale, and may
		// widen idealWidth for another pass.
		while (true) {
			iterations++;
			// stillWidth records the narrowest width a row would have reached by taking its
			// overflowing rectangle; the next pass widens at least to it, so the row breaks
			// change.
			double stillWidth = Double.MAX_VALUE;
			EdgeList2 row = new EdgeList2();
			rows.add(row);
			double aspectScale = 0;
			double stillHeight = 0;
			double currentWidth = 0;
			ListCell edge = inEL.firstCell();
			while (edge != null) {
				Rectangle2D currentRect = (Rectangle2D) edge.info();
				// Requiring a non-empty row lets a rectangle wider than idealWidth still sit alone
				// in a row.
				if (currentWidth + currentRect.getWidth() > idealWidth && row.size() > 0) {
					stillWidth = Math.min(currentWidth + currentRect.getWidth(), stillWidth);
					aspectScale = Math.max(aspectScale, currentWidth);
					row = new EdgeList2();
					row.add(currentRect);
					rows.add(row);
					currentWidth = currentRect.getWidth();
				} else {
					row.add(currentRect);
					currentWidth += currentRect.getWidth();
				}
				// Since the list is sorted by descending height, the first rectangle of a row is
				// its tallest (up to the integer cut), so stillHeight sums the row heights.
				if (row.size() == 1)
					stillHeight += ((Rectangle2D) row.first()).getHeight();
				aspectScale = Math.max(aspectScale, currentWidth);
				edge = edge.next();
			}
			int rowCount = rows.size();
			// ratio is the widest row over the total height; a zero result, as with zero-width
			// rectangles, is never scored.
			double ratio = aspectScale / stillHeight;
			if (ratio > 0) {
				// deviation is at least 1 and treats too wide and too tall alike: ratio 2 or ratio
				// 0.5 against scale 1 both score 2.
				double deviation = Math.max(ratio, scale) / Math.min(ratio, scale);
				if (deviation < bestRatio) {
					bestRatio = deviation;
					bestRows = rows;
					// The best rows are kept and a new list is started, so the next pass cannot
					// overwrite them.
					rows = new EdgeList2();
				}
			}
			// too tall: retry with wider rows, at most 50 times
			if (scale * stillHeight > aspectScale && rowCount > 1) {
				rows.clear();
				if (stillWidth < Double.MAX_VALUE)
					idealWidth = Math.max(1.1 * idealWidth, stillWidth);
				else
					idealWidth *= 1.1;
				if (iterations <= 50)
					continue;
			}
			break;
		}
		// bestRows stays null only when no pass gave a positive ratio; the last pass's rows are
		// used then.
		if (bestRows != null)
			rows = bestRows;

		// Rows are laid out left-aligned from the top; each row's height is its tallest rectangle.
		double yPos = 0;
		PathCursor pc = rows.cursor();
		while (pc.valid()) {
			double xPos = 0;
			EdgeList2 row = (EdgeList2) pc.current();
			PathCursor pcCell = row.cursor();
			while (pcCell.valid()) {
				Rectangle2D rect = (Rectangle2D) pcCell.current();
				rect.setFrame(xPos, yPos, rect.getWidth(), rect.getHeight());
				xPos = xPos + rect.getWidth();
				pcCell.next();
			}
			maxRowWidth = Math.max(maxRowWidth, xPos);
			yPos = yPos + maxHeightOfRow(row);
			totalHeight = Math.max(totalHeight, yPos);
			pc.next();
		}
		switch (strat) {
			case LAYOUT_ALIGN_END:
				pc = rows.cursor();
				while (pc.valid()) {
					EdgeList2 row = (EdgeList2) pc.current();
					// Each row moves right so its right edge meets the widest row's.
					double shift = maxRowWidth - totalWidthOfRow(row);
					ListCell cellCurrent = row.firstCell();
					while (cellCurrent != null) {
						Rectangle2D rect = (Rectangle2D) cellCurrent.info();
						rect.setFrame(rect.getX() + shift, rect.getY(), rect.getWidth(), rect.getHeight());
						cellCurrent = cellCurrent.next();
					}
					pc.next();
				}
				break;
			case LAYOUT_JUSTIFY:
				pc = rows.cursor();
				while (pc.valid()) {
					double xPos = 0;
					EdgeList2 row = (EdgeList2) pc.current();
					if (row.size() > 1) {
						// Spare width is shared equally between neighbours; example: row width 100
						// and rectangles of 20, 30 and 10 give gaps of 20. Single-rectangle rows
						// stay left-aligned.
						double rowSpacing = (maxRowWidth - totalWidthOfRow(row)) / (row.size() - 1);
						ListCell cellCurrent = row.firstCell();
						while (cellCurrent != null) {
							Rectangle2D rect = (Rectangle2D) cellCurrent.info();
							rect.setFrame(xPos, rect.getY(), rect.getWidth(), rect.getHeight());
							xPos = xPos + rect.getWidth() + rowSpacing;
							cellCurrent = cellCurrent.next();
						}
					}
					pc.next();
				}
				break;
			case LAYOUT_CENTER:
				pc = rows.cursor();
				while (pc.valid()) {
					EdgeList2 row = (EdgeList2) pc.current();
					// Each row moves right by half its spare width.
					double amountToCenter = (maxRowWidth - totalWidthOfRow(row)) / 2;
					ListCell cellCurrent = row.firstCell();
					while (cellCurrent != null) {
						Rectangle2D rect = (Rectangle2D) cellCurrent.info();
						rect.setFrame(rect.getX() + amountToCenter, rect.getY(), rect.getWidth(), rect.getHeight());
						cellCurrent = cellCurrent.next();
					}
					pc.next();
				}
				break;
			default:
		}
		if (outBounds != null) {
			outBounds.setFrame(0,0,maxRowWidth, totalHeight);
		}
		// The row count of the chosen layout, not of the last pass.
		return rows.size();
	}
	
	/**
	 * Height of the tallest rectangle in the row; 0 for an empty row.
	 */
	private static double maxHeightOfRow(EdgeList2 row) {
		double maxHeight = 0;
		ListCell current = row.firstCell();
		while (current != null) {
			maxHeight = Math.max(((Rectangle2D) current.info()).getHeight(), maxHeight);
			current = current.next();
		}
		return maxHeight;
	}
	
	/**
	 * Sum of the widths in the row, used to find each row's spare width.
	 */
	private static double totalWidthOfRow(EdgeList2 row) {
		double totalWidth = 0;
		ListCell current = row.firstCell();
		while (current != null) {
			totalWidth = totalWidth + ((Rectangle2D) current.info()).getWidth();
			current = current.next();
		}
		return totalWidth;
	}
	
  /**
   * @return whether a segment of the edge path intersects the rectangle
   */
	public static boolean crossesRectangle(GraphLayoutBase g, Edge e, Rectangle2D r) {
		// Walks consecutive points of the route including both ends and returns at the first
		// segment that meets r; takeFirst consumes the list as it goes.
		EdgeList2 el = g.getEdgeWithEndsList(e);
		Point p = (Point) el.takeFirst();
		while (!el.isEmpty()) {
			Point p2 = (Point) el.takeFirst();
			if (r.intersectsLine(p.x, p.y, p2.x, p2.y))
				return true;
			p = p2;
		}
		return false;
	}

	// PUBLIC UTILITY METHODS
	public static void copyLayoutFrom(GraphLayoutBase dest, GraphLayoutBase src) {
		// first copy nodes
		NodeCursor oldNodes = dest.nodes();
		while (oldNodes.valid()) {
			Node n = oldNodes.node();
			NodeBox nBox = src.nodeBox(n);
			if (nBox != null) {
				// copy size and location
				NodeBox oldBox = dest.nodeBox(n);
				dest.setNodeSize(n, nBox.getWidth(), nBox.getHeight());
				// The size is set before the center, so the resulting location matches src's box.
				dest.setNodeCenter(n, nBox.getX() + nBox.getWidth() / 2, nBox.getY() + nBox.getHeight() / 2);
			}
			// copy ports
			EdgeInfo[] fromPorts = src.nodePorts(n);
			EdgeInfo[] toPorts = dest.nodePorts(n);
			if (fromPorts != null && toPorts != null) {
				// Port data is copied pairwise up to the shorter of the two arrays.
				for (int i = 0; i < fromPorts.length && i < toPorts.length; i++) {
					toPorts[i].setData(fromPorts[i].getData());
				}
			}
			oldNodes.next();
		}

		EdgeCursor oldEdges = dest.edges();
		while (oldEdges.valid()) {
			Edge e = oldEdges.current();
			EdgeLayout o = src.edgePath(e);
			if (o != null) {
				EdgeLayout newEL = dest.edgePath(e);
				newEL.setStart(o.getStart());
				newEL.setEnd(o.getEnd());
				// When the bend counts differ the list is rebuilt; otherwise points are
				// overwritten in place.
				if (newEL.size() != o.size()) {
					newEL.clear();
					for (int i = 0; i < o.size(); i++) {
						Point p = o.get(i);
						newEL.add(p.getX(), p.getY());
					}
				} else {
					for (int i = 0; i < o.size(); i++) {
						Point p = o.get(i);
						newEL.set(i, p.getX(), p.getY());
					}
				}
			}
			// copy bonds
			Bond[] srcPorts = src.edgePorts(e);
			Bond[] destPorts = dest.edgePorts(e);
			if (srcPorts != null && destPorts != null) {
				// Edge label data is copied pairwise up to the shorter array, as for node ports.
				for (int i = 0; i < srcPorts.length && i < destPorts.length; i++)
					destPorts[i].setData(srcPorts[i].getData());
			}
			oldEdges.next();
		}
	}

	/**
	 * Aligns the nodes along one axis to the target node's box if given, else to the span of the
	 * selection, or spreads them evenly for ALIGN_DISTRIBUTE.
	 */
	public static void alignNodes(GraphLayoutBase g, NodeList nodesToSort, 
                                Node target,
                                boolean vertical, byte alignment) {
		// With one node or none there is nothing to align.
		if (nodesToSort.size() <= 1) return;
		// extents sums the node sizes on the chosen axis, and the low and high values give the
		// selection's span; both feed the distribute case.
		double extents = 0;
		double selectionLow = Double.MAX_VALUE;
		double selectionHigh = -Double.MAX_VALUE;
		NodeCursor nodes = nodesToSort.nodes();
		while (nodes.valid()) {
			NodeBox nBox = g.nodeBox(nodes.node());
			if (vertical) {
				extents = extents + nBox.getHeight();
				selectionLow = Math.min(selectionLow, nBox.getY());
				selectionHigh = Math.max(selectionHigh, nBox.getY() + nBox.getHeight());
			} else {
				extents = extents + nBox.getWidth();
				selectionLow = Math.min(selectionLow, nBox.getX());
				selectionHigh = Math.max(selectionHigh, nBox.getX() + nBox.getWidth());
			}
			nodes.next();
		}
		NodeBox tBox = null;
		if (target != null) tBox = g.nodeBox(target);
		switch (alignment) {
			// Start places every node's top (vertical) or left (horizontal) at the reference.
			case ALIGN_START: {
				if (vertical) {
					double y = tBox != null ? tBox.getY() : selectionLow;
					nodes = nodesToSort.nodes();
					while (nodes.valid()) {
						NodeBox nBox = g.nodeBox(nodes.node());
						nBox.setLocation(nBox.getX(), y);
						nodes.next();
					}
				} else {
					double x = tBox != null ? tBox.getX() : selectionLow;
					nodes = nodesToSort.nodes();
					while (nodes.valid()) {
						NodeBox nBox = g.nodeBox(nodes.node());
						nBox.setLocation(x, nBox.getY());
						nodes.next();
					}
				}
				return;
			}
			case ALIGN_CENTER: {
				if (vertical) {
					// Center places every node's middle on the target's middle, or on the middle
					// of the selection's span.
					double y = tBox != null ? tBox.getY() + tBox.getHeight()*HALF : (selectionLow + selectionHigh) * HALF;
					nodes = nodesToSort.nodes();
					while (nodes.valid()) {
						NodeBox nBox = g.nodeBox(nodes.node());
						nBox.setLocation(nBox.getX(), y-nBox.getHeight()*HALF);
						nodes.next();
					}
				} else {
					double x = tBox != null ? tBox.getX() + tBox.getWidth()*HALF : (selectionLow + selectionHigh) * HALF;
					nodes = nodesToSort.nodes();
					while (nodes.valid()) {
						NodeBox nBox = g.nodeBox(nodes.node());
						nBox.setLocation(x-nBox.getWidth()*HALF, nBox.getY());
						nodes.next();
					}
				}
				return;
			}
			case ALIGN_END: {
				if (vertical) {
					// End places every node's bottom or right side at the reference.
					double y = tBox != null ? tBox.getY() + tBox.getHeight() : selectionHigh;
					nodes = nodesToSort.nodes();
					while (nodes.valid()) {
						NodeBox nBox = g.nodeBox(nodes.node());
						nBox.setLocation(nBox.getX(), y-nBox.getHeight());
						nodes.next();
					}
				} else {
					double x = tBox != null ? tBox.getX() + tBox.getWidth() : selectionHigh;
					nodes = nodesToSort.nodes();
					while (nodes.valid()) {
						NodeBox nBox = g.nodeBox(nodes.node());
						nBox.setLocation(x-nBox.getWidth(), nBox.getY());
						nodes.next();
					}
				}
				return;
			}
			// Distribute ignores the target and falls through to the code below the switch.
			case ALIGN_DISTRIBUTE:
				break;
			default:
				return;
		}
		// Nodes are sorted by their center on the axis, so the spread keeps their current order.
		nodesToSort.sort(new Comparator() {
			public int compare(Object p1, Object p2) {
				NodeBox nBox = g.nodeBox(p1);	
				NodeBox tBox = g.nodeBox(p2);
				if (vertical) {
					return ComparisonUtil.compareDoubles(nBox.getY() + nBox.getHeight()*HALF, tBox.getY() + tBox.getHeight()*HALF);
				}
				return ComparisonUtil.compareDoubles(nBox.getX() + nBox.getWidth()*HALF, tBox.getX() + tBox.getWidth()*HALF);
			}
		});
		// Example: widths 10, 20 and 10 spanning x from 0 to 100 give 60 spare units and gaps of
		// 30, so the nodes go to x = 0, 40 and 90. Overlapping nodes (no spare space) are packed
		// with no gaps.
		double extraSpace = selectionHigh - selectionLow - extents;
		double spaceToDistribute;
		if (extraSpace <= 0) spaceToDistribute = 0;
		else spaceToDistribute = extraSpace / (nodesToSort.size() - 1);
		if (vertical) {
			// Layout starts at the sorted first node's current coordinate.
			double yPos = g.nodeBox(nodesToSort.firstNode()).getY();
			nodes = nodesToSort.nodes();
			while (nodes.valid()) {
				NodeBox nBox = g.nodeBox(nodes.node());
				nBox.setLocation(nBox.getX(), yPos);
				yPos = yPos + nBox.getHeight() + spaceToDistribute;
				nodes.next();
			}
			return;
		}
		double xPos = g.nodeBox(nodesToSort.firstNode()).getX();
		nodes = nodesToSort.nodes();
		while (nodes.valid()) {
			NodeBox nBox = g.nodeBox(nodes.node());
			nBox.setLocation(xPos, nBox.getY());
			xPos = xPos + nBox.getWidth() + spaceToDistribute;
			nodes.next();
		}
	}

  /**
   * Routes the edges parallel to the parent edge, alternating sides
   * at growing distances of addSpace.
   */
  public static void spreadParallelEdges(GraphLayoutBase graph, Edge parent, EdgeList edges, double addSpace) {
  	spreadParallelEdgeBends(graph, parent, edges, addSpace, false, false, 0, 0);
  }

  /**
   * Offsets the edges alternately at a, -a, 2a, -2a and so on for addSpace a, computed by
   * offsetEdgeBends with every edge measured from parent.
   */
  public static void spreadParallelEdgeBends(GraphLayoutBase g, Edge parent, EdgeList edges, 
                                           double addSpace, boolean lineBundleCaller, boolean fromLeft,
                                           double xSpace, double ySpace) {
    double counter = addSpace;
    double offset = 0;
  	if (lineBundleCaller)
  		if (edges.size() % 2 == 1) {
  			offset = -addSpace * HALF;
  		} 
  	EdgeCursor edge = edges.edges();
    while (edge.valid()) {
    	offsetEdgeBends(g, parent, edge.current(), counter + offset, fromLeft, xSpace, ySpace);
      // Growing a negative counter before flipping its sign gives the sequence a, -a, 2a, -2a, 3a.
      if (counter < 0) counter -= addSpace;
      counter = -counter;
      edge.next();
    }
    // line up the center directly
    if (lineBundleCaller && edges.size() % 2 == 1)
    	offsetEdgeBends(g, parent, parent, -addSpace * HALF, fromLeft, xSpace, ySpace);
  }

	/**
	 * Offsets without the extra start and end bends of the fromLeft mode.
	 */
	public static void offsetEdge(GraphLayoutBase g, Edge master, Edge offsetEdge, double offsetAmt) {
		offsetEdgeBends(g, master, offsetEdge, offsetAmt, false, 0, 0);
	}
 
  // routes offsetEdge along the path of master, shifted sideways by offsetAmt
  public static void offsetEdgeBends(GraphLayoutBase g, Edge master, Edge offsetEdge, double offsetAmt,
                                   boolean fromLeft, double xSpace, double ySpace) {
    int haveUnique = 0;
  	// Room for every route point; duplicates and collinear points leave part of the array unused.
  	final int size = g.getEdgeWithEnds(master).length();
    Point[] controlPoints = new Point[size];
  	PathCursor maController = g.getEdgeWithEnds(master).cursor();
    while (maController.valid()) {
  		// ignore duplicate bend points
      Point mainPoint = (Point)maController.current();
      // Consecutive equal points are skipped, and a point collinear with the last two replaces the
      // last one, so each straight run becomes a single segment.
      if (!(haveUnique > 0 && mainPoint.equals(controlPoints[haveUnique-1]))) {
      	// merge collinear points
    		if (haveUnique > 1 && Angles.isCollinear(controlPoints[haveUnique-2], controlPoints[haveUnique-1], mainPoint)) {
    			controlPoints[haveUnique-1] = new Point(mainPoint.getX(), mainPoint.getY());
    		} else {
      		controlPoints[haveUnique] = new Point(mainPoint.getX(), mainPoint.getY());
      		haveUnique++;
    		}
      }
      maController.next();
    }
    // With fewer than two distinct points there is no direction to offset along.
    if (haveUnique < 2) return;
    
    EdgeList2 reverseBends = new EdgeList2();
    Vec pDrs;
    Vec pFull = new Vec(controlPoints[1], controlPoints[0]);
    pDrs = Vec.perpendicular(pFull);
    // the perpendicular gets the length of the offset
    pDrs.scale(offsetAmt);

    // Starting Stuff
    Point end, start, ctrlPt;
    // First guess for where the first offset segment ends; the fromLeft branch may replace it.
    ctrlPt = Vec.offset(controlPoints[1], pDrs);
    Vec adjNorm;

    // fromLeft keeps the end point on the original route and adds an extra bend near it, moved
    // along the first segment by a distance derived from ySpace and xSpace plus the sideways
    // offset.
    if (fromLeft) {
    	Vec vNorm = new Vec(pFull);
    	boolean addStart = true;
    	double vectorLength;
    	vectorLength = vNorm.length();
    	double d;
    	d = ySpace * vectorLength + xSpace;
			d = d / vectorLength;
    	// For a single segment the factor is capped at HALF.
    	if (haveUnique == 2 && d > HALF) d = HALF;
    	vNorm.scale(d);
    	vNorm.add(pDrs);
    	
      // When the offset lines of the first two segments meet closer to the start than the extra
      // bend would be, that meeting point is used as the corner and the extra bend is dropped.
      if (haveUnique > 2) {
	      Ray l, l2;
	      l = new Ray(Vec.offset(controlPoints[1], pDrs), 
	                      Vec.offset(controlPoints[0], pDrs));
	      adjNorm = Vec.perpendicular(new Vec(controlPoints[2], controlPoints[1]));
	      adjNorm.scale(offsetAmt);
	      l2 = new Ray(Vec.offset(controlPoints[2], adjNorm), 
          							Vec.offset(controlPoints[1], adjNorm));
		    Point cPt = Ray.intersect(l, l2);
		    if (cPt != null) {
		    	// check distance
		    	Vec testToCtrl = new Vec(cPt, controlPoints[0]);
		    	if (vNorm.length() > testToCtrl.length()) {
		    		addStart = false;
		    		ctrlPt = cPt;
		    	} 
		    }
      }
	    if (addStart) {
			  reverseBends.add(Vec.offset(controlPoints[0], vNorm));
	    }
	    start = controlPoints[0];
    } else {
    	start = Vec.offset(controlPoints[0], pDrs);
    }
    // compute internal bends
    Ray testLine, prev;
    // Each interior control point gets a bend where the previous offset line crosses the next
    // segment's offset line; parallel lines give no crossing and no bend.
    testLine = new Ray(start, ctrlPt);
    int i = 1;
    while (i < haveUnique - 1) {
        prev = testLine;
        adjNorm = Vec.perpendicular(new Vec(controlPoints[i+1], controlPoints[i]));
        adjNorm.scale(offsetAmt);
        Point p1 = Vec.offset(controlPoints[i],   adjNorm);
        Point p2 = Vec.offset(controlPoints[i+1], adjNorm);
        testLine = new Ray(p1, p2);
        Point cPt = Ray.intersect(prev, testLine);
        if (cPt != null)
            reverseBends.add(cPt);
        i++;
    }

    // END stuff
    pDrs = new Vec(controlPoints[haveUnique - 1], controlPoints[haveUnique - 2]);
    pFull = Vec.perpendicular(pDrs);
    pFull.scale(offsetAmt);
    if (fromLeft) {
    	Vec vNorm = new Vec(pDrs);
    	boolean addEnd = true;
    	double vectorLength;
    	vectorLength = vNorm.length();
    	double d;
    	d = ySpace * vectorLength + xSpace;
			d = d / vectorLength;
      // For a single segment a factor above HALF is capped and the end bend is dropped.
      if (haveUnique == 2 && d > HALF) {
      	d = HALF;
      	addEnd = false;
      }
    	vNorm.scale(-d);
    	vNorm.add(pFull);
    	
      if (haveUnique > 2) {
		    adjNorm = Vec.perpendicular(new Vec(controlPoints[haveUnique - 2], controlPoints[haveUnique - 3]));
		    adjNorm.scale(offsetAmt);
		    Ray l2 = new Ray(Vec.offset(controlPoints[haveUnique - 2], adjNorm), 
		    		Vec.offset(controlPoints[haveUnique - 3], adjNorm));
	      Ray l = new Ray(Vec.offset(controlPoints[haveUnique - 1], pFull), 
	                      Vec.offset(controlPoints[haveUnique - 2], pFull));
		    Point cPt = Ray.intersect(l2, l);
		    if (cPt != null) {
		    	// check distance
		    	Vec testToCtrl = new Vec(cPt, controlPoints[haveUnique - 1]);
		    	if (vNorm.length() > testToCtrl.length()) {
		    		addEnd = false;
		    	}
		    }
      }
      if (addEnd) {
      	reverseBends.add(Vec.offset(controlPoints[haveUnique - 1], vNorm));
      }
      end = controlPoints[haveUnique - 1];
    } else {
    	end = Vec.offset(controlPoints[haveUnique - 1], pFull);
    }

    // if the edge is reversed, set the offset points right
    if (master.source().equals(offsetEdge.source())) {
      g.setEdgeBends(offsetEdge, reverseBends); // use normal direction
      g.setEdgeEnds(offsetEdge, start, end);
    } else {
      reverseBends.reverse();
      g.setEdgeBends(offsetEdge, reverseBends);
      g.setEdgeEnds(offsetEdge, end, start);
    }
  }

	/**
	 * True if any anchor coordinate, either size, or either up-vector component is NaN; infinite
	 * values are not caught.
	 */
	static boolean containsNaN(LabelBox rect) {
		return Double.isNaN(rect.getAnchorX()) || Double.isNaN(rect.getAnchorY()) || Double.isNaN(rect.getWidth())
				|| Double.isNaN(rect.getHeight()) || Double.isNaN(rect.getUpX()) || Double.isNaN(rect.getUpY());
	}

	/**
	 * True if a coordinate, the size or the up vector of the box is not a number.
	 */
	public static boolean hasNaN(LabelBox box) {
		return Double.isNaN(box.getAnchorX()) || Double.isNaN(box.getAnchorY()) || Double.isNaN(box.getWidth())
				|| Double.isNaN(box.getHeight()) || Double.isNaN(box.getUpX()) || Double.isNaN(box.getUpY());
	}
}
