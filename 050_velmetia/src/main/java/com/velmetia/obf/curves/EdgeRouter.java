/*
 * Takes edges out of a graph layout, keeps them in its own list, places their end points on
 * per-node Tracks and clips their paths against node envelopes. routeEdges and addEdge fill the
 * held list; placeRoutes reads it and files each edge on the Tracks of its source node under the
 * track matching its turn; layoutEdges acts only on nodes that received Tracks, sorting their
 * edges, assigning end points, building paths and clipping each segment. offsetPoints shifts bend
 * points by the source node position, and restoreAllEdges reinserts the held edges. The held list
 * and the node-to-Tracks map are the state these steps share.
 */
package com.velmetia.obf.curves;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PathList;
import com.velmetia.obf.layout.LayoutContext;
import com.velmetia.obf.layout.NodeInfo;
import com.velmetia.obf.util.ValueGetter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.Direction;
import com.velmetia.labels.NodeBox;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class EdgeRouter {
	/**
	 * Edges detached from the graph by addEdge; nothing in this class removes them from this list.
	 */
	private PathList edges;
	private double horizontalGap = 15;
	private double verticalGap = 10;
	
	/**
	 * Keyed by Node and valued by Tracks; within this class only getRoute adds entries, so
	 * hasRoute tells whether a node was given any edge.
	 */
	private Map routesByEdge = new HashMap();

	public EdgeRouter(){
		this.edges = new PathList();
	}

	/**
	 * Only self loops are handed to addEdge, which detaches each from the graph and holds it here.
	 */
	public void routeEdges(GraphLayoutBase routeAt){
		EdgeCursor iterator = routeAt.getEdgeCursor();
		while (iterator.hasMore()) {
			Edge edge = iterator.current();
			if (edge.isSelfLoop()) {
				addEdge(routeAt, edge);
			}
			iterator.next();
		}
	}

	/**
	 * The edge is held even if the graph did not contain it.
	 */
	public void addEdge(GraphLayoutBase graph, Edge edge){
		if (graph.containsEdge(edge)) {
			graph.removeEdge(edge);
		}
		edges.add(edge);
	}

	/**
	 * Reinserts only when absent, so a second call does nothing.
	 */
	public void restoreEdge(GraphLayoutBase routeTo, Edge edge){
		if (!routeTo.containsEdge(edge)) {
			routeTo.reinsertEdge(edge);
		}
	}

	/**
	 * Restored edges also stay in the held list.
	 */
	public void restoreAllEdges(GraphLayoutBase graph){
		ListCell cell = edges.getHead();
		while (cell != null) {
			restoreEdge(graph, (Edge) cell.getInfo());
			cell = cell.getNext();
		}
	}

	// track all connections on a specific node
	public Tracks getRoute(GraphLayoutBase doc, Node node) {
		// One Tracks per node, built from the node box at first request; later calls return that
		// same instance.
		Tracks nte = (Tracks) this.routesByEdge.get(node);
		if (nte == null) {
			NodeBox box = doc.getNodeLayout(node);
			nte = new Tracks(box);
			this.routesByEdge.put(node, nte);
		}
		return nte;
	}

	public boolean hasRoute(Node route) {
		return this.routesByEdge.containsKey(route);
	}

	public void placeRoutes(GraphLayoutBase routeIn, LayoutContext attributes){
		ListCell cell = edges.getHead();
		while (cell != null) {
			Edge routeAt = (Edge) cell.getInfo();
			// Held edges are usually absent from the graph; each is reinserted for this step and
			// removed again at the end, so graph membership is left as it was found.
			boolean contained = routeIn.containsEdge(routeAt);
			if (!contained) {
				routeIn.reinsertEdge(routeAt);
			}
			Tracks tracks = getRoute(routeIn, routeAt.source());
			tracks.addEdge(routeAt);
			Direction sourceFlag = resolveHorizontal(routeIn, attributes, routeAt);
			Direction targetFlag = resolveVertical(routeIn, attributes, routeAt);
			boolean hasSource = !sourceFlag.isAny();
			boolean hasTarget = !targetFlag.isAny();
			// Example: source side 1 and target side 0 give turn (4+0-1)&3 = 3; the mask keeps
			// turn within 0..3.
			int sourceSide = OrthogonalRouter.directionCode(sourceFlag.getSide(), 2);
			int targetSide = OrthogonalRouter.directionCode(targetFlag.getSide(), 0);
			// relative turn from the source side to the target side, in the range 0..3
			int turn = (4 + targetSide - sourceSide) & 3;
			if (hasSource || hasTarget) {
				// Turn 0 puts both ends on track A of their sides; turns 1 and 2 put the source on
				// C and the target on B; turn 3 puts the source on B and the target on C.
				// layoutEdges draws positions with the same table, so the two must change
				// together.
				if (hasSource) {
					switch (turn) {
					case 0:
						tracks.getTrackA(sourceSide).addEdge(routeAt);
						break;
					case 1:
					case 2:
						tracks.getTrackC(sourceSide).addEdge(routeAt);
						break;
					case 3:
						tracks.getTrackB(sourceSide).addEdge(routeAt);
						break;
					}
				}
				if (hasTarget) {
					switch (turn) {
					case 0:
						tracks.getTrackA(targetSide).addEdge(routeAt);
						break;
					case 1:
					case 2:
						tracks.getTrackB(targetSide).addEdge(routeAt);
						break;
					case 3:
						tracks.getTrackC(targetSide).addEdge(routeAt);
						break;
					}
				}
			}
			if (!contained) {
				routeIn.removeEdge(routeAt);
			}
			cell = cell.getNext();
		}

	}

	/**
	 * Classifies the segment by its bounding box: wider than tall goes to envelopes 0 and 2 with
	 * the x range and the low or high y, otherwise to envelopes 3 and 1 with the y range and the
	 * low or high x. From (0,5) to (10,5) is 10 wide and 0 tall, so it updates envelopes 0 and 2
	 * with range 0..10 and y 5. Null entries are skipped.
	 */
	private static final void clipSegment(Envelope[] envelopes, Point from, Point to) {
		double minX = Math.min(from.x, to.x);
		double maxX = Math.max(from.x, to.x);
		double minY = Math.min(from.y, to.y);
		double maxY = Math.max(from.y, to.y);
		if (maxX - minX > maxY - minY) {
			if (envelopes[0] != null) {
				envelopes[0].minWithRange(minX, maxX, minY);
			}
			if (envelopes[2] != null) {
				envelopes[2].maxWithRange(minX, maxX, maxY);
			}
			return;
		}
		if (envelopes[3] != null) {
			envelopes[3].minWithRange(minY, maxY, minX);
		}
		if (envelopes[1] != null) {
			envelopes[1].maxWithRange(minY, maxY, maxX);
		}
	}

	/**
	 * Adds the source node's x and y to every bend point of each held edge still in the graph,
	 * matching layoutEdges, which works with the node box moved to (0,0).
	 */
	public void offsetPoints(GraphLayoutBase graph, EdgeGroups groups, LayoutContext attributes) {
		ListCell cell = edges.getHead();
		while (cell != null) {
			Edge edge = (Edge) cell.getInfo();
			if (graph.containsEdge(edge)) {
				EdgeLayout path = graph.getEdgeLayout(edge);
				NodeBox bounds = graph.getNodeLayout(edge.source());
				double offsetX = bounds.getX();
				double offsetY = bounds.getY();
				for (int index = 0; index < path.pointCount(); index++) {
					Point point = path.getPoint(index);
					path.setPoint(index, point.x + offsetX, point.y + offsetY);
				}
			}
			cell = cell.getNext();
		}

	}

	public void layoutEdges(GraphLayoutBase graph, EdgeGroups groups, LayoutContext attributes){
			// The two port getters wrap the resolve methods and are passed straight to env.build;
			// the four spacing getters are reached through the graph under EnvelopeBuilder keys.
			ValueGetter sourcePortGetter = new ValueGetter() {
				private final EdgeRouter router;
				private final GraphLayoutBase capturedGraph;
				private final LayoutContext capturedAttributes;

				{
					this.router = EdgeRouter.this;
					this.capturedGraph = graph;
					this.capturedAttributes = attributes;
				}

				public Object get(Object edge) {
					return resolveHorizontal(this.capturedGraph, this.capturedAttributes, (Edge) edge);
				}
			};
			ValueGetter targetPortGetter = new ValueGetter() {
				private final EdgeRouter router;
				private final GraphLayoutBase capturedGraph;
				private final LayoutContext capturedAttributes;

				{
					this.router = EdgeRouter.this;
					this.capturedGraph = graph;
					this.capturedAttributes = attributes;
				}

				public Object get(Object edge) {
					return resolveVertical(this.capturedGraph, this.capturedAttributes, (Edge) edge);
				}
			};
			ValueGetter leftGetter = new ValueGetter() {

				private final LayoutContext capturedAttributes;
				private final EdgeRouter router;

				{
					this.router = EdgeRouter.this;
					this.capturedAttributes = attributes;
				}

				// Per-edge Spacing wins; without it left and right fall back to horizontalGap and
				// the gap falls back to verticalGap.
				public double getDouble(Object edge) {
					Spacing spacing = this.capturedAttributes.getElement((Edge) edge).getSpacing();
					return spacing != null ? spacing.getLeft() : horizontalGapOf(this.router);
				}
			};
			ValueGetter rightGetter = new ValueGetter() {
				private final LayoutContext capturedAttributes;
				private final EdgeRouter router;

				{
					this.router = EdgeRouter.this;
					this.capturedAttributes = attributes;
				}

				public double getDouble(Object getter) {
					Spacing spacing = this.capturedAttributes.getElement((Edge) getter).getSpacing();
					return spacing != null ? spacing.getRight() : horizontalGapOf(this.router);
				}
			};
			ValueGetter gapGetter = new ValueGetter() {
				private final LayoutContext capturedAttributes;
				private final EdgeRouter router;

				{
					this.router = EdgeRouter.this;
					this.capturedAttributes = attributes;
				}

				public double getDouble(Object edge) {
					Spacing spacing = this.capturedAttributes.getElement((Edge) edge).getSpacing();
					return spacing != null ? spacing.getGap() : verticalGapOf(this.router);
				}
			};
			ValueGetter paddingGetter = new ValueGetter() {
				private final LayoutContext capturedAttributes;
				private final EdgeRouter router;
				{
					this.router = EdgeRouter.this;
					this.capturedAttributes = attributes;
				}

				// Node padding falls back to horizontalGap.
				public double getDouble(Object node) {
					Padding padding = this.capturedAttributes.getNodeInfo((Node) node).getPadding();
					return padding != null ? padding.getGap() : horizontalGapOf(this.router);
				}
			};
			// Removed again in the finally block, so the keys do not outlive this call even if
			// building throws.
			graph.register(EnvelopeBuilder.GAP_KEY, gapGetter);
			graph.register(EnvelopeBuilder.RIGHT_KEY, rightGetter);
			graph.register(EnvelopeBuilder.PADDING_KEY, paddingGetter);
			graph.register(EnvelopeBuilder.LEFT_KEY, leftGetter);
			try {
				// Shared across nodes; all four entries are refilled for each node before use.
				Envelope[] envelopes = new Envelope[4];
				EnvelopeBuilder env = new EnvelopeBuilder(horizontalGap, verticalGap);
				SideComparator sc = new SideComparator(graph, attributes);
				for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
					// Each group's list is read as Node entries.
					ListCell nodeCell = groups.getGroup(groupIndex).getEdges().getHead();
					while (nodeCell != null) {
						Node node = (Node) nodeCell.getInfo();
						NodeBox bounds = graph.getNodeLayout(node);
						if (hasRoute(node)) {
							Tracks tracks = getRoute(graph, node);
							// Sorted before positions are handed out, since nextPosition gives
							// slots in call order; the comparator decides which edge gets the
							// first slot on a shared track.
							tracks.getEdges().sort(sc);
							if (tracks.getEdges().size() >= 1) {
								double x = bounds.getX();
								double y = bounds.getY();
								// The node box sits at (0,0) while points, envelopes and clipping
								// are computed, and the saved x and y are put back after clipping.
								bounds.setLocation(0.0, 0.0);
								NodeInfo nodeAttributes = attributes.getNodeInfo(node);
								// Only type 0 node info supplies envelopes; otherwise all four are
								// null and clipSegment skips them.
								if (nodeAttributes.getType() == 0) {
									for (int side = 0; side < 4; side++) {
										envelopes[side] = nodeAttributes.envelopeAt(side, bounds);
									}
								} else {
									for (int side = 0; side < 4; side++) {
										envelopes[side] = null;
									}
								}
								ListCell edgeCell = tracks.getEdgeHead();
								while (edgeCell != null) {
									Edge edge = (Edge) edgeCell.getInfo();
									// Same temporary reinsertion as in placeRoutes, undone after
									// the end points are set.
									boolean contained = graph.containsEdge(edge);
									if (!contained) {
										graph.reinsertEdge(edge);
									}
									Direction sourceFlag = resolveHorizontal(graph, attributes, edge);
									Direction targetFlag = resolveVertical(graph, attributes, edge);
									int sourceSide = OrthogonalRouter.directionCode(sourceFlag.getSide(), 2);
									int targetSide = OrthogonalRouter.directionCode(targetFlag.getSide(), 0);
									Point start = null;
									Point end = null;
									// Same side-to-track table as placeRoutes, so each edge draws
									// a slot from the tracks it was filed on; the second
									// coordinate is always 0.
									int turn = (4 + targetSide - sourceSide) & 3;
									if (!sourceFlag.isAny()) {
										switch (turn) {
											case 0 : {
												Segment track = tracks.getTrackA(sourceSide);
												start = track.createPoint(track.nextPosition(), 0.00d);
												break;
											}
											case 1 :
											case 2 : {
												Segment track = tracks.getTrackC(sourceSide);
												start = track.createPoint(track.nextPosition(), 0.00d);
												break;
											}
											case 3 : {
												Segment track = tracks.getTrackB(sourceSide);
												start = track.createPoint(track.nextPosition(), 0.00d);
												break;
											}
										}
										// A source point is set only when the resolved direction
										// is not isAny; the target below follows the same rule.
										graph.setSourcePoint(edge, start);
									}
									if (!targetFlag.isAny()) {
										switch (turn) {
											case 0 : {
												Segment track = tracks.getTrackA(targetSide);
												end = track.createPoint(track.nextPosition(), 0.00d);
												break;
											}
											case 1 :
											case 2 : {
												Segment track = tracks.getTrackB(targetSide);
												end = track.createPoint(track.nextPosition(), 0.00d);
												break;
											}
											case 3 : {
												Segment track = tracks.getTrackC(targetSide);
												end = track.createPoint(track.nextPosition(), 0.00d);
												break;
											}
										}
										graph.setTargetPoint(edge, end);
									}
									if (!contained) {
										graph.removeEdge(edge);
									}
									edgeCell = edgeCell.getNext();
								}
								// After building, each edge's path is walked from its source point
								// through every bend point, and each consecutive pair goes to
								// clipSegment.
								env.build(graph, node, tracks.getEdgeHead(), sourcePortGetter, targetPortGetter, envelopes);
								edgeCell = tracks.getEdgeHead();
								while (edgeCell != null) {
									Edge edge = (Edge) edgeCell.getInfo();
									EdgeLayout path = graph.getEdgeLayout(edge);
									Point previous = graph.getSourcePoint(edge);
									for (int index = 0; index < path.pointCount(); index++) {
										Point current = path.getPoint(index);
										clipSegment(envelopes, previous, current);
										previous = current;
									}
									// The last leg to the target point is clipped here because the
									// loop stops at the final bend point.
									clipSegment(envelopes, previous, graph.getTargetPoint(edge));
									edgeCell = edgeCell.getNext();
								}
								bounds.setLocation(x, y);
							}
						}
						nodeCell = nodeCell.getNext();
					}
				}
			} finally {
				graph.unregister(EnvelopeBuilder.GAP_KEY);
				graph.unregister(EnvelopeBuilder.RIGHT_KEY);
				graph.unregister(EnvelopeBuilder.PADDING_KEY);
				graph.unregister(EnvelopeBuilder.LEFT_KEY);
			}

	}

	public void setHorizontalGap(double horizontalGap) {
		this.horizontalGap = horizontalGap;
	}

	public double getVerticalGap() {
		return this.verticalGap;
	}

	public void setVerticalGap(double verticalGap) {
		this.verticalGap = verticalGap;
	}

	/**
	 * Static accessors let the anonymous getters read the gaps of their captured router.
	 */
	static double horizontalGapOf(EdgeRouter router) {
		return router.horizontalGap;
	}

	static double verticalGapOf(EdgeRouter router) {
		return router.verticalGap;
	}

	/**
	 * Returns the edge's start direction when set; otherwise derives one from the end direction,
	 * mapping north, east, south and west to codes 8, 1, 4 and 2, and giving code 1 when neither
	 * end is set. If the end is set but passes none of the four checks, the original start value,
	 * possibly null, is returned.
	 */
	static final Direction resolveHorizontal(GraphLayoutBase graph, LayoutContext attributes, Edge edge) {
		Direction flag = attributes.getElement(edge).getStart();
		if (flag == null || flag.isAny()) {
			Direction opposite = attributes.getElement(edge).getEnd();
			if (opposite == null || opposite.isAny()) {
				return Direction.of((byte) 1);
			}
			if (opposite.isNorth()) {
				return Direction.of((byte) 8);
			}
			if (opposite.isEast()) {
				return Direction.of((byte) 1);
			}
			if (opposite.isSouth()) {
				return Direction.of((byte) 4);
			}
			if (opposite.isWest()) {
				return Direction.of((byte) 2);
			}
		}
		return flag;
	}

	/**
	 * Mirror of resolveHorizontal with start and end swapped, using the same side-to-code mapping
	 * but code 8 when neither end is set.
	 */
	static final Direction resolveVertical(GraphLayoutBase graph, LayoutContext attributes, Edge edge) {
		Direction flag = attributes.getElement(edge).getEnd();
		if (flag == null || flag.isAny()) {
			Direction opposite = attributes.getElement(edge).getStart();
			if (opposite == null || opposite.isAny()) {
				return Direction.of((byte) 8);
			}
			if (opposite.isNorth()) {
				return Direction.of((byte) 8);
			}
			if (opposite.isEast()) {
				return Direction.of((byte) 1);
			}
			if (opposite.isSouth()) {
				return Direction.of((byte) 4);
			}
			if (opposite.isWest()) {
				return Direction.of((byte) 2);
			}
		}
		return flag;
	}

	/**
	 * Orders a node's edges by turn, using the same turn formula as placeRoutes.
	 */
	static final class SideComparator implements Comparator {
		GraphLayoutBase routeSpace;
		LayoutContext routeAt;
		/**
		 * Indexed by turn: turn 2 ranks 1 and turns 0, 1 and 3 rank 0, so turn-2 edges sort after
		 * the rest.
		 */
		static final int[] sideOrder = new int[]{0, 0, 1, 0};

		SideComparator(GraphLayoutBase take, LayoutContext attributes) {
			this.routeSpace = take;
			this.routeAt = attributes;
		}

		public int compare(Object loadPNG, Object other) {
			Direction sourceFirst = EdgeRouter.resolveHorizontal(this.routeSpace, this.routeAt, (Edge) loadPNG);
			Direction sourceSecond = EdgeRouter.resolveHorizontal(this.routeSpace, this.routeAt, (Edge) other);
			Direction targetFirst = EdgeRouter.resolveVertical(this.routeSpace, this.routeAt, (Edge) loadPNG);
			Direction targetSecond = EdgeRouter.resolveVertical(this.routeSpace, this.routeAt, (Edge) other);
			int sourceSideFirst = OrthogonalRouter.directionCode(sourceFirst.getSide(), 2);
			int sourceSideSecond = OrthogonalRouter.directionCode(sourceSecond.getSide(), 2);
			int targetSideFirst = OrthogonalRouter.directionCode(targetFirst.getSide(), 0);
			int targetSideSecond = OrthogonalRouter.directionCode(targetSecond.getSide(), 0);
			int turnFirst = (4 + targetSideFirst - sourceSideFirst) & 3;
			int turnSecond = (4 + targetSideSecond - sourceSideSecond) & 3;
			// Two turn-2 edges sort by the smaller of their side codes, larger first: minimums 1
			// and 0 give compare(0, 1) = -1, so the edge with minimum 1 comes first.
			if (turnFirst == 2 && turnSecond == 2) {
				return Integer.compare(
						Math.min(sourceSideSecond, targetSideSecond),
						Math.min(sourceSideFirst, targetSideFirst));
			}
			int orderFirst = sideOrder[turnFirst];
			int orderSecond = sideOrder[turnSecond];
			if (orderFirst == orderSecond) {
				// Equal ranks fall back to source side code, ascending.
				return Integer.compare(sourceSideFirst, sourceSideSecond);
			}
			return Integer.compare(orderFirst, orderSecond);
		}
	}

}
