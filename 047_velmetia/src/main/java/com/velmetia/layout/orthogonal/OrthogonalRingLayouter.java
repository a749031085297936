/*
 * Expands an embedded planar graph into a second graph and maps the positions found there back
 * onto the input. A node of degree at most splitDegree gets one representative node. A node of
 * higher degree gets one split node per out-edge, joined into a cycle whose face stands in for
 * that node. layout() builds resultGraph and its planar view splitGraph: representatives, split
 * nodes, ring edges, mirrored edges, faces, face flags and sizes. placeNodes() reads the
 * coordinates of resultGraph's nodes, so it must run after layout(). It centres every input node
 * on its representative points and, in MODE_FIXED_SIZE or MODE_RING, rewrites the edge paths. The
 * maps nodeRepresentatives, mirrorEdges, edgeSourceNode and edgeTargetNode are the shared link
 * between the two graphs.
 */
package com.velmetia.layout.orthogonal;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.PointList;
import com.velmetia.labels.MappedGraph;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.planar.EdgeSegment;
import com.velmetia.obf.planar.FaceCursor;
import com.velmetia.obf.planar.FaceSet;
import com.velmetia.obf.planar.Layouter;
import com.velmetia.obf.planar.SourceGraphView;
import com.velmetia.obf.splitter.LabelLayouter;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.Accessor;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

public class OrthogonalRingLayouter implements LabelLayouter {

	/**
	 * layout() registers two data providers under this same string literal: first the face size
	 * map, then the DualLookupMap that wraps it.
	 */
	public static final String FIXED_SIZE_NODE_KEY = "y.layout.orthogonal.ring.FixedSizeNodeSplitter#NODE_SIZE";
	/**
	 * placeNodes() centres input nodes and rewrites edges only for this mode and MODE_RING; with
	 * any other mode value it changes neither nodes nor edges.
	 */
	public static final short MODE_FIXED_SIZE = 2;
	public static final short MODE_RING = 3;

	/**
	 * Input graph: its sizes are read in layout(), and its node centres and edge paths are written
	 * in placeNodes().
	 */
	private GraphLayoutBase graph;
	/**
	 * Supplies the input embedding: the outer face, the inserted-edge flags and the reverse edge
	 * of each edge.
	 */
	private SourceGraphView splitInfo;

	/**
	 * Expanded graph, created anew on each call of layout().
	 */
	private GraphLayoutBase resultGraph;
	/**
	 * Planar view of resultGraph that owns its faces, its reverse pairs and its inserted/original
	 * marks.
	 */
	private Layouter splitGraph;
	private short mode;
	private int minSpacing;

	/**
	 * The value type changes by phase. A node of degree at most splitDegree maps to a resultGraph
	 * Node throughout. A higher-degree node first maps to a ring Edge and, after calcFaces, to
	 * that edge's face (an EdgeSegment).
	 */
	private DoubleMap nodeRepresentatives;
	/**
	 * Maps each input edge to its single copy in resultGraph, created while walking the out-edges
	 * of its source.
	 */
	private EdgeIntMap mirrorEdges;
	/**
	 * Maps each input edge to the resultGraph node at its source end; edgeTargetNode holds the
	 * node at its target end.
	 */
	private EdgeIntMap edgeSourceNode;
	private EdgeIntMap edgeTargetNode;
	/**
	 * Degree threshold: a node of degree up to this value keeps a single representative, and one
	 * above it is split into a ring.
	 */
	private int splitDegree = 4;

	/**
	 * Index of the first dimension of sideBins and the value of SideComparator.side.
	 */
	private static final int SIDE_NORTH = 0;
	private static final int SIDE_EAST = 1;
	private static final int SIDE_SOUTH = 2;
	private static final int SIDE_WEST = 3;

	/**
	 * Node map on splitGraph's graph holding the input size of each low-degree node that has
	 * positive size; placeNodes() disposes it and sets it to null.
	 */
	private DoubleMap nodeLocations;

	/**
	 * Most methods copy this flag into a local terminate on entry, so a later change reaches only
	 * code that reads it directly (connectSplitNodes, nodeForEdge, placeInRange, SideComparator).
	 */
	public static boolean cancelled;

	/**
	 * The Layouter's graph must be a GraphLayoutBase, or the cast throws ClassCastException.
	 */
	public void setGraph(Layouter graph) {
		this.graph = (GraphLayoutBase) graph.getGraph();
		this.splitInfo = graph;
	}

	public void setMode(short mode) {
		this.mode = mode;
	}

	public void setMinSpacing(int minSpacing) {
		this.minSpacing = minSpacing;
	}

	public Layouter getSplitGraph() {
		return splitGraph;
	}

	public void layout() {
		boolean terminate = cancelled;

		// An edge of the input outer face, kept so that the face of its mirror can be made outer
		// in splitGraph.
		Edge oldEmbedFirstEdge = splitInfo.getOuterFace().edges().edge();

		this.resultGraph = new MappedGraph();
		this.splitGraph = new Layouter(resultGraph);

		// create representative nodes in resultGraph;
		// a node of degree <= splitDegree gets its own representative
		// node.
		nodeRepresentatives = ArrayWrappers.newNodeMap(new Object[graph.nodeCount()]);
		// Sized by edge count; every entry is set in the ring loop below, once per out-edge of
		// each source.
		mirrorEdges = (EdgeMap) ArrayWrappers.wrap(new Object[graph.edgeCount()]);

		NodeCursor ncN = graph.nodes();

		// High-degree nodes are left unset here; the ring loop below fills their entries with a
		// ring edge.
		do {
			if (!ncN.ok() || terminate)
				break;

			Node nd = ncN.node();

			if (terminate)
				break;

			if (nd.degree() <= splitDegree) {
				Node representative = resultGraph.createNode();
				nodeRepresentatives.set(nd, representative);
			}

			ncN.next();
		} while (!terminate);

		edgeSourceNode = (EdgeMap) ArrayWrappers.wrap(new Object[graph.edgeCount()]);
		edgeTargetNode = (EdgeMap) ArrayWrappers.wrap(new Object[graph.edgeCount()]);

		// Needs the representatives from the loop above, because nodeForEdge reuses them for
		// low-degree sources.
		assignSides(edgeSourceNode, edgeTargetNode);

		// connect the split nodes of consecutive edges around each
		// node and create the mirrored edges in resultGraph

		ncN = graph.nodes();

		// For each node, walk the out-edges cyclically from the one after the first and end on the
		// first, joining the previous edge's split node to the current one. Example, out-edges
		// e0..e5: links s(e0)-s(e1), …, s(e4)-s(e5), then s(e5)-s(e0), which closes a 6-cycle.
		do {
			if (!ncN.ok() || terminate)
				break;

			Node nd = ncN.node();

			// A node without edges has no start edge to walk from, so it is skipped.
			if (nd.degree() == 0) {
				ncN.next();
				continue;
			}

			EdgeCursor ecN = nd.outEdges();

			Edge startEdge = ecN.edge();
			Node prevSourceNode = (Node) edgeSourceNode
					.get(startEdge);

			ecN.cyclicNext();

			do {
				if (!ecN.ok() || terminate)
					break;

				Edge n = ecN.edge();

				Node nodeSource = (Node) edgeSourceNode.get(n);
				Node nodeTarget = (Node) edgeTargetNode.get(n);

				Edge prevEdge = connectSplitNodes(prevSourceNode,
						nodeSource);

				if (terminate)
					break;

				int nDegree = nd.degree();

				// Overwritten on every step, so the entry ends as the reverse edge of the last
				// link made, the one closing the ring; its face is looked up once faces exist.
				if (nDegree > splitDegree) {
					if (!terminate) {
						nodeRepresentatives.set(nd, prevEdge);
					} else
						break;
				}

				prevSourceNode = (Node) edgeSourceNode.get(n);

				// Joins the split nodes (or representatives) of both ends; created only while
				// visiting the source's out-edges, so each input edge gets exactly one mirror.
				Edge mirrorEdge = resultGraph.createEdge(nodeSource,
						nodeTarget);
				mirrorEdges.set(n, mirrorEdge);

				// Handling the start edge last closes the ring and ends the walk.
				if (n == startEdge)
					break;

				ecN.cyclicNext();
			} while (!terminate);

			ncN.next();
		} while (!terminate);

		EdgeCursor ecE = graph.edges();

		// Copies each edge's inserted/original flag and its reverse pairing onto the mirrors, so
		// splitGraph's faces follow the input embedding.
		do {
			if (!ecE.ok() || terminate)
				break;

			Edge e = ecE.edge();

			if (terminate)
				break;

			if (splitInfo.isInsertedEdge(e)) {
				splitGraph.markAsInsertedEdge((Edge) mirrorEdges.get(e));

				if (terminate) {
					splitGraph.markAsOriginalEdge((Edge) mirrorEdges.get(e));
				}
			} else {
				splitGraph.markAsOriginalEdge((Edge) mirrorEdges.get(e));
			}

			Edge mirror = splitInfo.getReverse(e);
			splitGraph.setReverse((Edge) mirrorEdges.get(e),
					(Edge) mirrorEdges.get(mirror));

			ecE.next();
		} while (!terminate);

		// Face flag: true marks a ring face that stands for a split node; every face is cleared
		// below before the ring faces are set.
		FaceSet map = splitGraph.createFaceMap();
		resultGraph.addDataProvider("y.layout.orthogonal.general.NodeSplitter.NODE_FACES", map);
		// Face to Dimension map holding the size of the input node that each ring face stands for.
		FaceSet javaMap = splitGraph.createFaceMap();

		resultGraph.addDataProvider(
				"y.layout.orthogonal.ring.FixedSizeNodeSplitter#NODE_SIZE",
				javaMap);

		nodeLocations = splitGraph.getGraph().createNodeMap();

		// Node keys are answered from nodeLocations and face keys from javaMap, so one provider
		// holds sizes for both kinds of representative.
		resultGraph
				.addDataProvider(
						"y.layout.orthogonal.ring.FixedSizeNodeSplitter#NODE_SIZE",
						new DualLookupMap(javaMap, nodeLocations));

		try {
			// Faces must exist before faceOf and faces() below can be called.
			splitGraph.calcFaces();

			Edge newEmbedFirstEdge = (Edge) mirrorEdges
					.get(oldEmbedFirstEdge);

			// the face of the mirrored first edge of the former outer face
			// becomes the outer face
			splitGraph.setOuterFace(splitGraph
					.faceOf(newEmbedFirstEdge));

			FaceCursor fcF = splitGraph.faces();

			do {
				if (fcF.ok() && (!terminate)) {
					map.setBool(fcF.face(), false);
				} else
					break;

				fcF.next();
			} while (!terminate);

			ncN = graph.nodes();

			do {
				if (ncN.ok() && (!terminate)) {
					Node nd = ncN.node();

					if (terminate)
						break;

					// Swaps the stored ring edge for its face, flags the face and records the node
					// size truncated to int, e.g. 40.7 x 20.2 becomes 40 x 20.
					if (nd.degree() > splitDegree) {
						Edge prevEdge = (Edge) nodeRepresentatives
								.get(nd);
						EdgeSegment blockFace = splitGraph
								.faceOf(prevEdge);
						nodeRepresentatives.set(nd, blockFace);
						map.setBool(blockFace, true);
						double width = graph.getWidth(nd);
						double height = graph.getHeight(nd);
						javaMap
								.set(
										blockFace,
										new Dimension(
												(int) width,
												(int) height));
					} else {
						Size2 pos = graph.getSize(nd);

						// A low-degree node gets an entry only if its width or height is positive;
						// zero-sized nodes leave nodeLocations unset.
						if (pos.width > 0 || pos.height > 0) {
							Node representative = (Node) nodeRepresentatives
									.get(nd);
							nodeLocations.set(representative, graph.getSize(nd));
						}
					}

					ncN.next();
				} else
					break;
			} while (!terminate);
		} catch (Exception ex) {
			System.err.println("Internal Error in Face calculation !");
			ex.printStackTrace(System.err);
			throw new RuntimeException("Internal Error in Face calculation !", ex);
		}

		// On each flagged ring face, every edge on the face is marked original and its reverse is
		// marked inserted.
		Cursor fcF = splitGraph
				.faces();

		do {
			if (fcF.ok() && (!terminate)) {
				EdgeSegment face = (EdgeSegment) fcF
						.current();

				if (map.getBool(face)) {
					EdgeCursor ec = face.edges();

					do {
						if (ec.ok() && (!terminate)) {
							Edge e = ec.edge();
							splitGraph.markAsInsertedEdge(splitGraph
									.getReverse(e));
							splitGraph.markAsOriginalEdge(e);

							ec.next();
						} else
							break;
					} while (!terminate);
				}

				fcF.next();
			} else
				break;
		} while (!terminate);
	}

	/**
	 * This links two consecutive split nodes with an edge and its reverse, inserted after
	 * target's first out-edge. It returns the reverse edge. For a low-degree node both ends are
	 * the same representative, and it returns null without creating anything.
	 */
	private Edge connectSplitNodes(Node source, Node target) {
		if (source.equals(target))
			return null;
		
		Edge result = resultGraph.createEdge(source, target);
		Edge reverseEdge;
		
		EdgeCursor outCursor = target.outEdges();

		if (outCursor.ok()) {
			reverseEdge = resultGraph.insertEdge(target, outCursor.edge(),
					source, null, 0, 0);
		} else {
			reverseEdge = resultGraph.createEdge(target, source);
			
			if (cancelled) {
				outCursor.next();
				
				reverseEdge = resultGraph.insertEdge(target, outCursor.edge(),
						source, null, 1, 0);
			}
		}

		// Pairs the two new edges so splitGraph treats them as the two directions of one link when
		// it builds faces.
		splitGraph.setReverse(result, reverseEdge);

		return reverseEdge;
	}

	/**
	 * Two passes: every out-edge first gets its source-side node, then each edge's target-side
	 * node is copied from its reverse's source-side node. This assumes every input edge has a
	 * reverse in splitInfo.
	 */
	private void assignSides(EdgeIntMap edgeSourceNode,
			EdgeIntMap edgeTargetNode) {
		boolean terminate = cancelled;
		NodeCursor nc = graph.nodes();

		EdgeCursor outCursor;

		do {
			if (nc.ok() && (!terminate)) {
				Node nd = nc.node();

				outCursor = nd.outEdges();

				if (terminate)
					break;

				do {
					if (outCursor.ok() && (!terminate)) {
						Edge edge = outCursor.edge();
						edgeSourceNode.set(edge, nodeForEdge(edge));

						outCursor.next();
					} else
						break;
				} while (!terminate);

				nc.next();
			} else
				break;
		} while (!terminate);

		EdgeCursor ecN = graph.edges();

		do {
			if (ecN.ok() && (!terminate)) {
				Edge edge = ecN.edge();
				Edge mirror = splitInfo.getReverse(edge);

				// Both the edge and its reverse are written, so each pair is set twice with the
				// same values.
				edgeTargetNode.set(edge, edgeSourceNode.get(mirror));
				edgeTargetNode.set(mirror, edgeSourceNode.get(edge));

				ecN.next();
			} else
				break;
		} while (!terminate);
	}

	/**
	 * Returns the shared representative for a low-degree source. Otherwise it creates a new
	 * resultGraph node, one per out-edge, and these become the node's split nodes.
	 */
	private Node nodeForEdge(Edge edge) {
		if (edge.source().degree() <= splitDegree) {
			Node n = (Node) nodeRepresentatives.get(edge.source());

			if (!cancelled)
				return n;
		}

		return resultGraph.createNode();
	}

	public void placeNodes() {
		boolean terminate = cancelled;

		EdgeCursor ecN;
		Node nd;

		GraphLayoutBase tmpGraph;
		// Sets each resultGraph node to 10x10 while keeping its centre: the centre is read before
		// the resize and written back after.
		NodeCursor ncN = resultGraph.nodes();

		do {
			if (ncN.ok() && (!terminate)) {
				Point pos = resultGraph.getCenter(ncN.node());

				resultGraph.setSize(ncN.node(), 10, 10);
				tmpGraph = resultGraph;

				if (terminate)
					break;

				tmpGraph.setCenter(ncN.node(), pos);

				ncN.next();
			} else {
				tmpGraph = graph;
				break;
			}
		} while (!terminate);

		// The loop above always leaves through its else branch, so tmpGraph is graph here and
		// bendMap is a node map of the input graph.
		final DoubleMap bendMap = tmpGraph.createNodeMap();

		ncN = graph.nodes();

		do {
			if (ncN.ok() && (!terminate)) {
				Node node = ncN.node();
				PointList pl = new PointList();

				int nodeDegree = node.degree();

				if (terminate)
					break;

				// A split node contributes the centres of the sources of its ring face's edges,
				// which are the split nodes; a low-degree node contributes the one centre of its
				// representative.
				if (nodeDegree > splitDegree) {
					ecN = ((EdgeSegment) nodeRepresentatives.get(node))
							.edges();

					do {
						if (ecN.ok() && (!terminate)) {
							Edge edge = ecN.edge();

							pl.add(resultGraph.getCenter(edge.source()));

							ecN.next();
						} else
							break;
					} while (!terminate);
				} else {
					Node representative = (Node) nodeRepresentatives
							.get(node);

					pl.add(resultGraph.getCenter(representative));
				}

				bendMap.set(node, pl);

				ncN.next();
			} else
				break;
		} while (!terminate);

		// Computes the integer bounding box of each node's points. For one point, min equals max
		// on both axes, so that point becomes the centre.
		ncN = graph.nodes();

		do {
			if (ncN.ok() && (!terminate)) {
				nd = ncN.node();

				int minX = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE;
				int minY = Integer.MAX_VALUE;
				int maxY = Integer.MIN_VALUE;

				PointList placements = (PointList) bendMap.get(nd);

				if (terminate)
					break;

				Cursor plm = placements.cursor();

				do {
					if (plm.ok() && (!terminate)) {
						Point pl = (Point) plm.current();

						if (pl.getX() < minX) {
							minX = (int) pl.getX();
						}

						if (pl.getY() < minY) {
							minY = (int) pl.getY();
						}

						if (pl.getX() > maxX) {
							maxX = (int) pl.getX();
						}

						if (pl.getY() > maxY) {
							maxY = (int) pl.getY();
						}

						plm.next();
					} else
						break;
				} while (!terminate);

				if (mode == MODE_RING || mode == MODE_FIXED_SIZE) {
					double w = graph.getWidth(nd);
					double h = graph.getHeight(nd);
					Size2 t1 = graph.getSize(nd);

					// Only split nodes on the box border are gathered: those with y == minY go to
					// nodeBot and those with y == maxY to nodeTop (x stored); those with x == minX
					// go to nodeLeft and those with x == maxX to nodeRight (y stored).
					if (nd.degree() > splitDegree) {
						PointList nodeBot = new PointList();
						PointList nodeTop = new PointList();
						PointList nodeRight = new PointList();
						PointList nodeLeft = new PointList();

						ecN = ((EdgeSegment) nodeRepresentatives
								.get(nd)).edges();

						do {
							if (ecN.ok() && (!terminate)) {
								Edge edge = ecN.edge();

								Point pl = resultGraph.getCenter(edge.source());

								if (pl.getX() >= minX) {
									if (pl.getX() <= maxX) {
										if (pl.getY() == minY) {
											nodeBot.add(new Integer(
													(int) pl
															.getX()));
										}

										if (pl.getY() == maxY) {
											nodeTop.add(new Integer(
													(int) pl
															.getX()));
										}
									}
								}

								if (pl.getY() >= minY) {
									if (pl.getY() <= maxY) {
										if (pl.getX() == minX) {
											nodeLeft
													.add(new Integer(
															(int) pl
																	.getY()));
										}

										if (pl.getX() == maxX) {
											nodeRight
													.add(new Integer(
															(int) pl
																	.getY()));
										}
									}
								}

								ecN.next();
							} else
								break;
						} while (!terminate);

						// Example: minX=0, maxX=100, width 40, nodeBot x {20,30}, nodeTop x {70}:
						// median 30, and 30±20 stays inside 0..100, so the centre x is 30.
						int sourceX = placeInRange(nodeBot,
								nodeTop, minX, maxX,
								(int) t1.width);

						int sourceY = placeInRange(nodeLeft, nodeRight,
								minY, maxY, (int) t1.height);

						graph.setCenterLocation(nd, sourceX, sourceY);
					} else {
						// Integer midpoint of the box; with a single representative this is that
						// representative's centre.
						graph.setCenterLocation(nd, (minX + maxX) / 2, (minY + maxY) / 2);
					}
				}

				ncN.next();
			} else
				break;
		} while (!terminate);

		splitGraph.cleanUp();

		// attach the edges of split nodes at the positions of their
		// split nodes
		if (mode == MODE_FIXED_SIZE) {

			Rectangle2D.Double nodeRect = new Rectangle2D.Double();

			EdgeCursor ecE = graph.edges();

			do {
				if (ecE.ok() && (!terminate)) {
					Edge edge = ecE.edge();

					Node srcNode = edge.source();

					Edge mirror = (Edge) mirrorEdges.get(edge);

					// Starts from the bends of the mirror; split-node points are added at the ends
					// below.
					PointList pl = new PointList(resultGraph.getPoints(mirror).toList());

					if (terminate)
						break;

					if (srcNode.degree() > splitDegree) {
						Point srcPoint = resultGraph
								.getCenter((Node) edgeSourceNode
										.get(edge));

						// Node bounds grown by 1 on every side. Example: x=50, y=50, 20x20 gives
						// 49..71, so a split node centred at (60, 49.5) counts as inside.
						nodeRect
								.setFrame(
										graph.getX(srcNode) - 1,
										graph.getY(srcNode) - 1,
										graph.getWidth(srcNode) + 2,
										graph.getHeight(srcNode) + 2);

						// If the split node lies outside the node box and the current port differs
						// from it in both x and y, the split node's centre is prepended as a bend.
						// If the split node lies inside, the source port itself moves onto it.
						if (!nodeRect.contains(srcPoint.x, srcPoint.y)) {
							Point p1 = graph.getSourcePointAbs(edge);

							if ((p1.getX() != srcPoint.getX())
									&& (p1.getY() != srcPoint
											.getY())) {
								pl.addFirst(srcPoint);

								if (terminate)
									graph.setSourcePointAbs(edge, srcPoint);
							}
						} else {
							graph.setSourcePointAbs(edge, srcPoint);
						}
					}

					Node tgtNode = edge.target();

					// Same rule as for the source end, applied at the target; the extra bend is
					// appended instead of prepended.
					if (tgtNode.degree() > splitDegree) {
						Point tgtPoint = resultGraph
								.getCenter((Node) edgeTargetNode
										.get(edge));

						nodeRect
								.setFrame(
										graph.getX(tgtNode) - 1,
										graph.getY(tgtNode) - 1,
										graph.getWidth(tgtNode) + 2,
										graph.getHeight(tgtNode) + 2);

						if (!nodeRect.contains(tgtPoint.x, tgtPoint.y)) {
							Point p2 = graph.getTargetPointAbs(edge);

							if ((p2.getX() != tgtPoint.getX())
									&& (p2.getY() != tgtPoint
											.getY())) {
								pl.addLast(tgtPoint);

								if (terminate)
									graph.setTargetPointAbs(edge, tgtPoint);
							}
						} else {
							graph.setTargetPointAbs(edge, tgtPoint);
						}
					}

					graph.setPoints(edge, pl);

					ecE.next();
				} else
					break;
			} while (!terminate);
		} else if (mode == MODE_RING) {
			Rectangle2D.Double nodeRect = new Rectangle2D.Double();

			// copy the paths of the mirrored edges to the original edges
			EdgeCursor ecE = graph.edges();

			// Copies each mirror's full path to its input edge and, reversed, to that edge's
			// reverse edge; inserted edges are not written from their own mirrors.
			do {
				if (ecE.ok() && (!terminate)) {
					Edge edge = ecE.edge();

					Edge mirror = (Edge) mirrorEdges.get(edge);

					PointList pl = new PointList(resultGraph.getPath(mirror).toList());

					if (terminate)
						break;

					if (!splitInfo.isInsertedEdge(edge)) {
						setEdgeBends(edge, pl);
					}

					ecE.next();
				} else
					break;
			} while (!terminate);

			// Sorts each bin along its side: NORTH by ascending source x, EAST by descending y,
			// SOUTH by descending x, WEST by ascending y.
			SideComparator comparator = new SideComparator();

			comparator.graph = graph;

			ncN = graph.nodes();

			do {
				if (!ncN.ok() || terminate)
					break;

				nd = ncN.node();

				// Node box from the input graph after centring; every port below is compared
				// against these four bounds.
				double xMin = graph.getX(nd);
				double yMin = graph.getY(nd);
				double xMax = xMin
						+ graph.getWidth(nd);
				double yMax = yMin
						+ graph.getHeight(nd);

				if (terminate)
					break;

				if (nd.degree() > splitDegree) {
					// for each side:
					// contains a list for each
					// of the three parts of the side
					// (left, middle and right), determines
					// where on the side each incident
					// edge lies

					EdgeList[][] sideBins = new EdgeList[4][3];

					for (int side = 0; side < sideBins.length; side++) {
						for (int part = 0; part < sideBins[side].length; part++) {
							sideBins[side][part] = new EdgeList();

							if (terminate)
								break;
						}

						if (terminate)
							break;
					}

					// Bins each out-edge by its first path segment, which assumes every path has
					// at least two points. A vertical first segment (|dx| < 0.1) goes to NORTH if
					// it heads to smaller y and to SOUTH otherwise. Any other first segment goes
					// to EAST if it heads to smaller x and to WEST otherwise.
					ecN = nd.outEdges();

					do {
						if (ecN.ok() && (!terminate)) {
							Edge edge = ecN.edge();

							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());
							Point first = (Point) bendPoints
									.pop();
							Point second = (Point) bendPoints
									.pop();
							double d = Math.abs(first.x - second.x);

							if (terminate)
								break;

							// The part index is 0, 1 or 2 for a port before, within or past the
							// box. Example: xMin=0, xMax=100, first (120,50), second (120,10):
							// vertical, x beyond xMax, y decreasing, so NORTH bin 2.
							if (d < 0.1) {
								int k = (first.x < xMin) ? 0
										: ((first.x > xMax) ? 2
												: 1);

								if (first.y > second.y) {
									sideBins[SIDE_NORTH][k]
											.add(edge);
								} else {
									sideBins[SIDE_SOUTH][k]
											.add(edge);
								}
							} else {
								int n = (first.y < yMin) ? 0
										: ((first.y > yMax) ? 2
												: 1);

								if (first.x > second.x) {
									sideBins[SIDE_EAST][n]
											.add(edge);
								} else {
									sideBins[SIDE_WEST][n]
											.add(edge);
								}
							}

							ecN.next();
						} else
							break;
					} while (!terminate);

					// The side must be set on the shared comparator before each sort, because
					// compare switches on it.
					for (int side = 0; side < sideBins.length; side++) {
						for (int k = 0; k < sideBins[side].length; k++) {
							comparator.side = side;
							sideBins[side][k]
									.sort(comparator);

							if (terminate)
								break;
						}

						if (terminate)
							break;
					}

					// iterate over four different sides
					for (int i = 0; i < sideBins.length; i++) {
						EdgeCursor ecN1 = sideBins[i][1].edges();

						do {
							if (ecN1.ok() && (!terminate)) {
								Edge edge = ecN1.edge();

								PointList bendPoints = new PointList(graph
										.getPath(edge).toList());

								Point firstPoint = (Point) bendPoints
										.pop();
								double x, y;

								if (i == SIDE_NORTH) {
									x = firstPoint.x;
									y = yMin;

									bendPoints
											.push(new Point(
													x, y));
								} else if (i == SIDE_EAST) {
									x = xMin;
									y = firstPoint.y;

									bendPoints
											.push(new Point(
													x, y));
								} else if (i == SIDE_SOUTH) {
									x = firstPoint.x;
									y = yMax;

									bendPoints
											.push(new Point(
													x, y));
								} else if (i == SIDE_WEST) {
									x = xMax;
									y = firstPoint.y;

									bendPoints
											.push(new Point(
													x, y));
								}

								setEdgeBends(edge, bendPoints);

								ecN1.next();
							} else
								break;
						} while (!terminate);

						if (terminate)
							break;
					}

					// set points for each side bin at each
					// side of the node

					// n    0  1  2
					// i 0(1  2  3) 0
					//   1(4  5  6) 1
					//   2(7  8  9) 2
					//   3(a  b  c) 3
					//      0  1  2
					//      k

					EdgeList comp1 = sideBins[SIDE_NORTH][0];
					EdgeList comp2;

					// NORTH part 0 edges are moved to the EAST middle bin. They spread over yMin
					// up to the last EAST middle port, or over the full height if that bin is
					// empty. Example: height 60, empty bin, 3 edges: offset 20, heights 50, 30,
					// 10.
					if (!comp1.isEmpty()) {
						comp2 = sideBins[SIDE_EAST][1];
						double range = yMax - yMin;

						if (!comp2.isEmpty()) {
							range = graph.getSourcePointAbs(comp2.lastEdge()).y
									- yMin;
						}

						double offset = range
								/ comp1.size();

						double cursor = yMin + range
								- 0.5d * offset;

						while (!comp1.isEmpty() && (!terminate)) {
							Edge edge = comp1.popEdge();
							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());

							Point first = (Point) bendPoints
									.pop();

							// The path now starts on x = xMin at height cursor and runs level to
							// the old port's x before continuing; pushes go on the front, so the
							// second push becomes the first point.
							bendPoints.push(new Point(first.x,
									cursor));
							bendPoints.push(new Point(xMin,
									cursor));

							setEdgeBends(edge, bendPoints);

							// Appended so that later blocks reading EAST[1]'s first or last edge
							// see the rerouted edges; the order of these blocks therefore affects
							// the ranges they compute.
							comp2.addLast(edge);

							cursor -= offset;
						}
					}

					// NORTH part 2 edges join the front of the WEST middle bin at x = xMax, taken
					// from the back of the bin, with heights that step down from near the top of
					// the range.
					comp1 = sideBins[SIDE_NORTH][2];

					if (!comp1.isEmpty()) {
						comp2 = sideBins[SIDE_WEST][1];
						double range = yMax - yMin;

						if (!comp2.isEmpty()) {
							range = graph.getSourcePointAbs(comp2.firstEdge()).y
									- yMin;
						}

						double offset = range
								/ comp1.size();

						double cursor = yMin + range
								- 0.5d * offset;

						while (!comp1.isEmpty() && (!terminate)) {
							Edge edge = comp1.popLast();
							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());

							Point first = (Point) bendPoints
									.pop();

							bendPoints.push(new Point(first.x,
									cursor));
							bendPoints.push(new Point(xMax,
									cursor));

							setEdgeBends(edge, bendPoints);

							comp2.addFirst(edge);

							cursor -= offset;
						}
					}

					// EAST part 0 edges join the front of the NORTH middle bin at y = yMin. The x
					// range runs from xMin to that bin's first port, and the x values step down
					// from its right end.
					comp1 = sideBins[SIDE_EAST][0];

					if (!comp1.isEmpty()) {
						comp2 = sideBins[SIDE_NORTH][1];
						double range = xMax - xMin;

						if (!comp2.isEmpty()) {
							range = graph.getSourcePointAbs(comp2.firstEdge()).x
									- xMin;
						}

						double offset = range
								/ comp1.size();

						double cursor = xMin + range
								- 0.5d * offset;

						while (!comp1.isEmpty() && (!terminate)) {
							Edge edge = comp1.popLast();
							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());
							Point first = (Point) bendPoints
									.pop();

							bendPoints.push(new Point(cursor,
									first.y));
							bendPoints.push(new Point(cursor,
									yMin));

							setEdgeBends(edge, bendPoints);

							comp2.addFirst(edge);

							cursor -= offset;
						}
					}

					// EAST part 2 edges join the back of the SOUTH middle bin at y = yMax, with x
					// values that step down over xMin up to that bin's last port.
					comp1 = sideBins[SIDE_EAST][2];

					if (!comp1.isEmpty()) {
						comp2 = sideBins[SIDE_SOUTH][1];
						double range = xMax - xMin;

						if (!comp2.isEmpty()) {
							range = graph.getSourcePointAbs(comp2.lastEdge()).x
									- xMin;
						}

						double offset = range
								/ comp1.size();

						double cursor = xMin + range
								- 0.5d * offset;

						while (!comp1.isEmpty() && (!terminate)) {
							Edge edge = comp1.pop();
							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());
							Point first = (Point) bendPoints
									.pop();

							bendPoints.push(new Point(cursor,
									first.y));
							bendPoints.push(new Point(cursor,
									yMax));

							setEdgeBends(edge, bendPoints);

							comp2.addLast(edge);

							cursor -= offset;
						}
					}

					// WEST part 0 edges join the NORTH middle bin, with x values that step up from
					// the left end of the range. Example: xMax=80, last NORTH port x=40, 2 edges:
					// range 40, offset 20, x 50 then 70.
					comp1 = sideBins[SIDE_WEST][0];

					if (!comp1.isEmpty()) {
						comp2 = sideBins[SIDE_NORTH][1];
						double range = xMax - xMin;

						if (!comp2.isEmpty()) {
							range = xMax
									- graph
											.getSourcePointAbs(comp2.lastEdge()).x;
						}

						double offset = range
								/ comp1.size();

						double cursor = xMax - range
								+ 0.5d * offset;

						while (!comp1.isEmpty() && (!terminate)) {
							Edge edge = comp1.pop();
							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());
							Point first = (Point) bendPoints
									.pop();

							bendPoints.push(new Point(cursor,
									first.y));
							bendPoints.push(new Point(cursor,
									yMin));

							setEdgeBends(edge, bendPoints);

							comp2.addLast(edge);

							cursor += offset;
						}
					}

					// WEST part 2 edges join the SOUTH middle bin at y = yMax, stepping right from
					// its first port's x towards xMax.
					comp1 = sideBins[SIDE_WEST][2];

					if (!comp1.isEmpty()) {
						comp2 = sideBins[SIDE_SOUTH][1];
						double range = xMax - xMin;

						if (!comp2.isEmpty()) {
							range = xMax
									- graph
											.getSourcePointAbs(comp2.firstEdge()).x;
						}

						double offset = range
								/ comp1.size();
						double cursor = xMax - range
								+ 0.5d * offset;

						while (!comp1.isEmpty() && (!terminate)) {
							Edge edge = comp1.popLast();
							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());
							Point first = (Point) bendPoints
									.pop();

							bendPoints.push(new Point(cursor,
									first.y));
							bendPoints.push(new Point(cursor,
									yMax));

							setEdgeBends(edge, bendPoints);

							comp2.addLast(edge);

							cursor += offset;
						}
					}

					// SOUTH part 0 edges join the EAST middle bin at x = xMin, stepping down from
					// its first port's y towards yMax.
					comp1 = sideBins[SIDE_SOUTH][0];

					if (!comp1.isEmpty()) {
						comp2 = sideBins[SIDE_EAST][1];
						double range = yMax - yMin;

						if (!comp2.isEmpty()) {
							range = yMax
									- graph
											.getSourcePointAbs(comp2.firstEdge()).y;
						}

						double offset = range
								/ comp1.size();
						double cursor = yMax - range
								+ 0.5d * offset;

						while (!comp1.isEmpty() && (!terminate)) {
							Edge edge = comp1.popLast();
							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());
							Point first = (Point) bendPoints
									.pop();

							bendPoints.push(new Point(first.x,
									cursor));
							bendPoints.push(new Point(xMin,
									cursor));

							setEdgeBends(edge, bendPoints);

							comp2.addLast(edge);

							cursor += offset;
						}
					}

					// SOUTH part 2 edges join the WEST middle bin at x = xMax, stepping down from
					// its last port's y towards yMax.
					comp1 = sideBins[SIDE_SOUTH][2];

					if (!comp1.isEmpty()) {
						comp2 = sideBins[SIDE_WEST][1];
						double range = yMax - yMin;

						if (!comp2.isEmpty()) {
							range = yMax
									- graph
											.getSourcePointAbs(comp2.lastEdge()).y;
						}

						double offset = range
								/ comp1.size();
						double cursor = yMax - range
								+ 0.5d * offset;

						while (!comp1.isEmpty() && (!terminate)) {
							Edge edge = comp1.pop();
							PointList bendPoints = new PointList(graph
									.getPath(edge).toList());
							Point first = (Point) bendPoints
									.pop();

							bendPoints.push(new Point(first.x,
									cursor));
							bendPoints.push(new Point(xMax,
									cursor));

							setEdgeBends(edge, bendPoints);

							comp2.addLast(edge);

							cursor += offset;
						}
					}
				}

				ncN.next();
			} while (!terminate);

			graph.disposeNodeMap(bendMap);
		}

		// Disposed and set to null so that a repeated call does not dispose it again.
		if (nodeLocations != null) {
			splitGraph.getGraph().disposeNodeMap(nodeLocations);
			nodeLocations = null;
		}
	}

	/**
	 * Writes the path to the edge, reverses the same list in place and writes it to the reverse
	 * edge, so the caller's list ends reversed.
	 */
	void setEdgeBends(Edge edge, PointList bends) {
		graph.setPath(edge, bends);

		Edge mirrorEdge = splitInfo.getReverse(edge);

		bends.reverse();

		graph.setPath(mirrorEdge, bends);
	}

	/**
	 * Returns the midpoint of min and max when both lists are empty, and the median of their
	 * combined values otherwise.
	 */
	private int computeMedian(PointList pl1, PointList pl2, int min, int max) {
		PointList mixedList = new PointList();

		mixedList.addAll(pl1);
		mixedList.addAll(pl2);

		if (mixedList.size() == 0)
			return (max + min) / 2;

		mixedList.sort();

		return findMedian(mixedList);
	}

	/**
	 * Returns a centre coordinate such that an interval of the given size centred on it stays
	 * inside [min, max]. If the size does not fit, the interval starts at min: min=0, max=30,
	 * size=40 gives 20.
	 */
	private int placeInRange(PointList lowerList, PointList upperList, int min,
			int max, int size) {
		if (size >= max - min) {
			return min + size / 2;
		}

		int position = computeMedian(lowerList, upperList, min, max);
		int scalar = size / 2;

		// Clamps the median inward. Example: min=0, max=100, size 40, median 10: 10-20 < 0, so the
		// result is 20.
		if ((position - scalar) < min) {
			position = min + scalar;

			if (!cancelled)
				return position;
		}

		if ((position + scalar) > max) {
			position = max - scalar;
		}

		return position;
	}

	/**
	 * Sorts the list ascending and steps the cursor size/2 times, returning the element at index
	 * size/2. This is the upper median for even sizes: {20,30,70,90} gives 70. The list must not
	 * be empty.
	 */
	private int findMedian(PointList pl) {
		boolean terminate = cancelled;

		// orders a list of Integer coordinates ascending
		class IntComp implements Comparator {
			public int compare(Object o1, Object o2) {
				Integer first = (Integer) o1;
				Integer second = (Integer) o2;
				return ComparisonUtil.compare(first.intValue(), second.intValue());
			}
		}

		pl.sort(new IntComp());
		Cursor plm = pl.cursor();

		int i = 0;

		do {
			if (i < pl.size() / 2) {
				if (terminate)
					break;
				plm.next();
			} else
				break;

			i++;
		} while (!terminate);

		return ((Integer) plm.current()).intValue();
	}

	/**
	 * The graph field is not read by compare, which uses the enclosing layouter's graph; side must
	 * be set before each sort.
	 */
	class SideComparator implements Comparator {
		Graph graph;
		int side;

		/**
		 * Compares edges by their absolute source ports along the current side; an unknown side
		 * value yields 0.
		 */
		public int compare(Object o1, Object o2) {
			boolean terminate = cancelled;
			Point first = OrthogonalRingLayouter.this.graph
					.getSourcePointAbs((Edge) o1);
			Point second = OrthogonalRingLayouter.this.graph
					.getSourcePointAbs((Edge) o2);
			int result = 0;
			
			switch (side) {
			case OrthogonalRingLayouter.SIDE_NORTH:
				result = ComparisonUtil.compare(first.x, second.x);
				
				if (terminate)
					break;
				
				return result;
				
			case OrthogonalRingLayouter.SIDE_EAST:
				return ComparisonUtil.compare(second.y, first.y);
				
			case OrthogonalRingLayouter.SIDE_SOUTH:
				result = ComparisonUtil.compare(second.x, first.x);
				
				if (terminate)
					break;
				
				return result;
				
			case OrthogonalRingLayouter.SIDE_WEST:
				result = ComparisonUtil.compare(first.y, second.y);
				
				if (terminate)
					break;
				return result;
			}
			
			return result;
		}
	}

	/**
	 * Routes each lookup by key type: a face key reads nodeValues, a node key reads edgeValues,
	 * and any other key throws IllegalStateException.
	 */
	static class DualLookupMap extends Accessor {
		FaceSet nodeValues;
		DoubleMap edgeValues;

		DualLookupMap(FaceSet nodeValues, DoubleMap edgeValues) {
			this.nodeValues = nodeValues;
			this.edgeValues = edgeValues;
		}

		public Object get(Object key) {
			if (key instanceof EdgeSegment) {
				return nodeValues.get(key);
			} else if (key instanceof Node) {
				return edgeValues.get(key);
			} else {
				throw new IllegalStateException("Illegal Type " + key);
			}
		}
	}

}
