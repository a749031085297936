/*
 * Lays out ports and routes for the edges of a layered drawing whose edges may carry source and
 * target side constraints. It coordinates a primary router, a secondary router and, when port
 * group ids are present, a special router. The constructor copies any side constraints into edge
 * maps that it registers under the constraint keys, and the routers share those maps. layoutNodes
 * sorts each node's edges, assigns them to twelve port slots per node, computes port points and
 * node margins, and detours edges attached at the east, west or opposite face through small proxy
 * nodes inserted into the layer. cleanup must follow it: placeNodes spreads the layers apart to
 * fit horizontal channels, reconnects detoured edges to their owners with bends and writes all
 * collected bends into the edge layouts, and dispose removes the maps created here and restores
 * the original constraint providers.
 */
package com.velmetia.routing;

import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Chain;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PathList;
import com.velmetia.obf.routingsupport.LevelAssigner;
import com.velmetia.obf.geometry.Point;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.layout.Layout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.routing.PortConstraintKeys;
import com.velmetia.labels.Direction;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class EdgeRouter {
	/**
	 * Zero-size placeholder with no edges, read by assignRoutes for nodes that have no primary or
	 * secondary ports, so the slot loops need no null checks.
	 */
	private static NodePorts emptyPorts = new NodePorts(0.0, 0.0, 0.0, 0.0);
	private GraphLayoutBase graph;
	/**
	 * Node to layer number; partitionLevels buckets nodes by it and createProxy copies it to each
	 * proxy.
	 */
	private AttributeMap levelIndex;
	/**
	 * Node to an Edge; a non-null entry marks a node with a twin, which gets no slots and drives
	 * the side copying in fixMirroredSides.
	 */
	private AttributeMap twinMap;
	/**
	 * Per-edge boolean; true marks a reversed edge whose source and target group ids are swapped
	 * in partitionLevels.
	 */
	private DataMap edgeFilter;
	private AttributeMap borderMap;
	private DataProvider portOffsets;
	private DataMap portData;
	private DataProvider portExtras;
	private boolean bundlingEnabled = true;
	/**
	 * True when a source or target side constraint provider was registered at construction.
	 */
	private boolean hasSideHints;
	/**
	 * True when a source or target group id provider was registered; only then is a special router
	 * built.
	 */
	private boolean hasPortHints;
	/**
	 * LayerInfo per layer, built in assignRoutes in layer order; placeNodes removes bus layers
	 * from it while it walks.
	 */
	private Chain routeNodes;
	private boolean compact = false;
	private double spacing = 20.0;
	private double gapRatio = 0.5;
	private PrimaryRouter primaryRouter;
	private SecondaryRouter secondaryRouter;
	private SpecialRouter specialRouter;
	private AttributeMap leftMargin;
	private AttributeMap rightMargin;
	private AttributeMap topMargin;
	private AttributeMap bottomMargin;
	/**
	 * Proxy node to the node that owns it; a non-null entry is how proxies are recognised during
	 * both passes.
	 */
	private AttributeMap portOwnerMap;
	/**
	 * Original source constraint provider, put back by releaseSideMaps.
	 */
	private DataProvider savedSideA;
	private DataProvider savedSideB;
	/**
	 * Working copies of the source and target side constraints, registered under the constraint
	 * keys while this router is alive.
	 */
	private DataMap sideAMap;
	private DataMap sideBMap;
	/**
	 * Edge to Chain of bend points, filled during placeNodes and copied into the edge layouts at
	 * its end.
	 */
	private Map bendLists;
	private DataProvider spareSelectionA;
	private DataProvider spareSelectionB;
	private DataMap sourceGroups;
	private DataMap targetGroups;
	/**
	 * Node kinds from LayerTypes; proxies are marked PROXY and placeNodes reads the kind of each
	 * layer from it.
	 */
	private AttributeMap portKinds;
	/**
	 * Node to its NodePorts, set for real nodes without a twin.
	 */
	private AttributeMap nodePortsMap;
	/**
	 * Port offsets saved in createProxy before a proxy takes the edge end, restored for fixed ends
	 * on reattachment.
	 */
	private DataMap savedSourcePoints;
	private DataMap savedTargetPoints;
	private Chain chain;
	/**
	 * When true, assignRoutes chooses a side for each unconstrained edge from the sides of its
	 * neighbouring edges.
	 */
	private boolean strictOrder = false;
	private boolean preserveOrder = true;

	/**
	 * Returned by sideAFlag and sideBFlag when no side maps exist, so every end then reports the
	 * same flag.
	 */
	private static final Direction defaultFlagA = Direction.of((byte) 2);
	private static final Direction defaultFlagB = Direction.of((byte) 1);
	/**
	 * Serves both as a floor for margins and gaps and as the smallest distance of port slots; zero
	 * until setMinGap.
	 */
	private double minGap;
	/**
	 * Height of the band added between layers when no channels are built.
	 */
	private double bandHeight;

	/**
	 * Only stores references, creates the routers and installs the working side maps; no edge is
	 * rerouted yet.
	 */
	public EdgeRouter(GraphLayoutBase graph, AttributeMap levelIndex, AttributeMap twinMap, DataMap edgeFilter,
			Chain chain) {
		this.graph = graph;
		this.chain = chain;
		this.levelIndex = levelIndex;
		this.twinMap = twinMap;
		this.edgeFilter = edgeFilter;
		portKinds = LayerTypes.createTypeMap(graph);
		// Side hints exist when either a source or a target side constraint provider is
		// registered; port hints likewise for group ids.
		hasSideHints = graph.getDataProvider(PortConstraintKeys.spcKey) != null
				|| graph.getDataProvider(PortConstraintKeys.tpcKey) != null;
		hasPortHints = graph.getDataProvider(PortConstraintKeys.sourceGroupIdKey) != null
				|| graph.getDataProvider(PortConstraintKeys.targetGroupIdKey) != null;
		// Working side maps are needed whenever either kind of hint exists, because the routers
		// below receive them; without hints they stay null and sideAFlag and sideBFlag fall back
		// to the default flags.
		if (hasSideHints || hasPortHints) {
			initSideMaps();
		}
		// The special router, and the group id maps that partitionLevels fills, exist only with
		// port hints.
		if (hasPortHints) {
			sourceGroups = graph.createEdgeMap();
			targetGroups = graph.createEdgeMap();
			specialRouter = new SpecialRouter(graph, levelIndex, chain, twinMap, sourceGroups, targetGroups, sideAMap,
					sideBMap);
		}
		primaryRouter = new PrimaryRouter(graph, portKinds, levelIndex, chain, twinMap, edgeFilter, sideAMap, sideBMap);
		// The primary router's strict order follows preserveOrder; the strictOrder field here
		// governs only the side choice in assignRoutes.
		primaryRouter.setStrictOrder(preserveOrder);
		secondaryRouter = new SecondaryRouter(graph, this);
	}

	public void setStrictOrder(boolean strict) {
		strictOrder = strict;
	}

	/**
	 * Also forwarded to the primary router, so it can change after construction.
	 */
	public void setPreserveOrder(boolean preserve) {
		preserveOrder = preserve;
		primaryRouter.setStrictOrder(preserve);
	}

	/**
	 * Stores the border and port data and passes the same four values on to whichever routers
	 * exist.
	 */
	public void setSideData(AttributeMap borderMap, DataProvider portOffsets, DataMap portData,
			DataProvider portExtras) {
		this.borderMap = borderMap;
		this.portData = portData;
		this.portOffsets = portOffsets;
		this.portExtras = portExtras;
		if (specialRouter != null) {
			specialRouter.configure(borderMap, portOffsets, portData, portExtras);
		}
		if (primaryRouter != null) {
			primaryRouter.configure(borderMap, portOffsets, portData, portExtras);
		}
	}

	public void setGapRatio(double ratio) {
		gapRatio = ratio;
	}

	/**
	 * Kept in step with both routers; getSpacing is what assignRoutes and placeNodes read.
	 */
	public void setSpacing(double spacing) {
		this.spacing = spacing;
		primaryRouter.setSpacing(spacing);
		secondaryRouter.setSpacing(spacing);
	}

	public double getSpacing() {
		return spacing;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public boolean isCompact() {
		return compact;
	}

	/**
	 * Resets port offsets to the origin before the secondary router runs. With side hints only
	 * ends without a strong constraint are reset, so constrained ports keep their offsets; without
	 * hints every port is reset.
	 */
	public void normalizePorts() {
		if (hasSideHints) {
			// only ports without a fixed constraint are reset
			for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
				Edge e = ec.edge();
				Direction af = sideAFlag(e);
				if (af == null || !af.isStrong()) {
					graph.setSourcePortOffset(e, Point.ORIGIN);
				}
				Direction bf = sideBFlag(e);
				if (bf == null || !bf.isStrong()) {
					graph.setTargetPortOffset(e, Point.ORIGIN);
				}
			}
			secondaryRouter.route();
			return;
		}
		OrthogonalRouter.resetPorts(graph);
		secondaryRouter.route();
	}

	/**
	 * For each edge in the list, swaps its source and target port offsets and its side
	 * constraints, so the constraints follow the reversed edges. The new constraint values come
	 * from the original providers, not from the working maps. Returns last unchanged and always
	 * releases the primary router.
	 */
	public int restoreSideData(int last, PathList edges) {
		if (hasSideHints) {
			for (ListCell lc = edges.head(); lc != null; lc = lc.next()) {
				Edge edge = (Edge) lc.getInfo();
				Point tmp = graph.getSourcePortOffset(edge);
				graph.setSourcePortOffset(edge, graph.getTargetPortOffset(edge));
				graph.setTargetPortOffset(edge, tmp);
				if (sideAMap != null && sideBMap != null) {
					sideAMap.set(edge, savedSideB != null ? savedSideB.get(edge) : null);
					sideBMap.set(edge, savedSideA != null ? savedSideA.get(edge) : null);
				}
			}
		}
		primaryRouter.release();
		return last;
	}

	/**
	 * Only the special router can change the layer count; otherwise defaultLevels is returned as
	 * given.
	 */
	public int computeLevelCount(int defaultLevels) {
		if (specialRouter != null) {
			defaultLevels = partitionLevels(defaultLevels);
		}
		return defaultLevels;
	}

	public int fixSides(int levels) {
		fixMirroredSides();
		return levels;
	}

	/**
	 * Leaves the layer count entirely to the primary router.
	 */
	public int delegateLevelCount(int levels) {
		return primaryRouter.computeLevelCount(levels);
	}

	/**
	 * The primary router works on a Chain that it may grow or shrink, so the returned array can
	 * differ in length from nodes.
	 */
	public NodeList[] finishPrimary(NodeList[] nodes) {
		Chain nodeChain = new Chain(nodes);
		primaryRouter.routeEdges(nodeChain);
		secondaryRouter.startPass();
		secondaryRouter.endPass();
		secondaryRouter.route();
		return (NodeList[]) nodeChain.toArray(new NodeList[nodeChain.size()]);
	}

	/**
	 * Mirrored sides are completed first so both routers and assignRoutes see the same
	 * constraints; the margin maps must exist before assignRoutes, because setMargins writes only
	 * into existing maps and placeNodes reads them.
	 */
	public NodeList[] layoutNodes(NodeList[] nodes) {
		Chain nodeChain = new Chain(nodes);
		fixMirroredSides();
		primaryRouter.routePorts(nodeChain);
		if (specialRouter != null) {
			specialRouter.routeLayers(nodeChain);
		}
		createMarginMaps();
		assignRoutes(nodeChain);
		return (NodeList[]) nodeChain.toArray(new NodeList[nodeChain.size()]);
	}

	public NodeList[] passThrough(NodeList[] nodes) {
		return nodes;
	}

	/**
	 * placeNodes still reads the top and bottom margins, so the margin maps are released only
	 * after it.
	 */
	public void cleanup(NodeList[] nodes) {
		placeNodes();
		releaseMarginMaps();
	}

	public void beforeLayout() {
	}

	/**
	 * The special router routes only when it reports itself active.
	 */
	public void finishSpecial() {
		if (specialRouter != null && specialRouter.isActive()) {
			specialRouter.route();
		}
	}

	/**
	 * Releases everything in order; routers and graph are nulled, so no method can be used
	 * afterwards. nodePortsMap and the saved point maps were already removed from the graph by
	 * placeNodes and are only nulled here.
	 */
	public void dispose() {
		if (primaryRouter != null) {
			primaryRouter.dispose();
			primaryRouter = null;
		}
		if (secondaryRouter != null) {
			secondaryRouter.dispose();
			secondaryRouter = null;
		}
		if (specialRouter != null) {
			specialRouter.release();
			graph.removeDataMap(sourceGroups);
			graph.removeDataMap(targetGroups);
			targetGroups = null;
			sourceGroups = null;
			specialRouter = null;
		}
		if (portOwnerMap != null) {
			graph.removeAttributeMap(portOwnerMap);
			portOwnerMap = null;
		}
		// Must run before graph is nulled below, since it restores the original providers on the
		// graph.
		releaseSideMaps();
		levelIndex = null;
		chain = null;
		nodePortsMap = null;
		portOwnerMap = null;
		savedSourcePoints = null;
		savedTargetPoints = null;
		routeNodes = null;
		graph = null;
		portKinds = null;
		portData = null;
		portExtras = null;
		borderMap = null;
		portOffsets = null;
	}

	/**
	 * Copies group ids into the working maps, buckets every node into its layer by levelIndex,
	 * which must lie in 0 to defaultLevels - 1, and lets the special router rework the layers; the
	 * resulting layer count is returned.
	 */
	private int partitionLevels(int defaultLevels) {
		DataProvider ysel = graph.getDataProvider(PortConstraintKeys.sourceGroupIdKey);
		DataProvider tsel = graph.getDataProvider(PortConstraintKeys.targetGroupIdKey);
		for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
			Edge e = ec.edge();
			if (edgeFilter.getBool(e)) {
				// reversed edge: source and target groups change places
				if (ysel != null) {
					targetGroups.set(e, ysel.get(e));
				}
				if (tsel != null) {
					sourceGroups.set(e, tsel.get(e));
				}
			} else {
				if (ysel != null) {
					sourceGroups.set(e, ysel.get(e));
				}
				if (tsel != null) {
					targetGroups.set(e, tsel.get(e));
				}
			}
		}
		// Lists are created for every level, so empty levels still appear in the chain.
		NodeList[] nodes = new NodeList[defaultLevels];
		for (int i = nodes.length - 1; i >= 0; --i) {
			nodes[i] = new NodeList();
		}
		for (NodeCursor it = graph.nodeCursor(); it.valid(); it.next()) {
			Node n = it.node();
			nodes[levelIndex.getInt(n)].add(n);
		}
		if (specialRouter != null) {
			Chain chain = new Chain(nodes);
			specialRouter.assign(chain);
			return chain.size();
		}
		return nodes.length;
	}

	/**
	 * Installs sideAMap and sideBMap under the constraint keys, keeps the original providers for
	 * releaseSideMaps and copies their values per edge, so the routers can change constraints
	 * without touching the originals.
	 */
	private void initSideMaps() {
		if (sideAMap == null) {
			sideAMap = graph.createEdgeMap();
		}
		if (sideBMap == null) {
			sideBMap = graph.createEdgeMap();
		}
		savedSideA = graph.getDataProvider(PortConstraintKeys.spcKey);
		savedSideB = graph.getDataProvider(PortConstraintKeys.tpcKey);
		// After this, any code asking the graph for these keys gets the working maps.
		graph.setMap(PortConstraintKeys.spcKey, sideAMap);
		graph.setMap(PortConstraintKeys.tpcKey, sideBMap);
		if (savedSideA != null || savedSideB != null) {
			for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
				Edge e = ec.edge();
				if (savedSideA != null) {
					sideAMap.set(e, savedSideA.get(e));
				}
				if (savedSideB != null) {
					sideBMap.set(e, savedSideB.get(e));
				}
			}
		}
	}

	DataMap getSideAMap() {
		return sideAMap;
	}

	DataMap getSideBMap() {
		return sideBMap;
	}

	/**
	 * Undoes initSideMaps: the working providers are removed and the originals put back before the
	 * working maps are freed.
	 */
	private void releaseSideMaps() {
		graph.removeDataProvider(PortConstraintKeys.spcKey);
		if (savedSideA != null) {
			graph.setMap(PortConstraintKeys.spcKey, savedSideA);
			savedSideA = null;
		}
		graph.removeDataProvider(PortConstraintKeys.tpcKey);
		if (savedSideB != null) {
			graph.setMap(PortConstraintKeys.tpcKey, savedSideB);
			savedSideB = null;
		}
		if (sideAMap != null) {
			graph.removeDataMap(sideAMap);
			sideAMap = null;
		}
		if (sideBMap != null) {
			graph.removeDataMap(sideBMap);
			sideBMap = null;
		}
	}

	/**
	 * For edges with a twin at exactly one end, copies a missing constraint at the other end from
	 * that twin edge. Edges with twins at both ends or at neither are left alone, and an existing
	 * constraint is never overwritten.
	 */
	private void fixMirroredSides() {
		if (!hasSideHints)
			return;
		for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
			Edge e = ec.edge();
			boolean hasMirrorA = twinMap.get(e.source()) != null;
			boolean hasMirrorB = twinMap.get(e.target()) != null;
			if (hasMirrorA && !hasMirrorB) {
				Edge mirror = (Edge) twinMap.get(e.source());
				if (sideBMap.get(e) == null) {
					sideBMap.set(e, sideBMap.get(mirror));
				}
			} else if (!hasMirrorA && hasMirrorB) {
				Edge mirror = (Edge) twinMap.get(e.target());
				if (sideAMap.get(e) == null) {
					sideAMap.set(e, sideAMap.get(mirror));
				}
			}
		}
	}

	/**
	 * Builds routeNodes and the per-node slots. For every real node without a twin it sorts the
	 * node's edges, fits free edges among fixed ones, assigns each edge to a port slot, positions
	 * the slots, sets margins and inserts proxies for edges on side or opposite slots.
	 */
	private void assignRoutes(Chain nodeChain) {
		// portOwnerMap lives until dispose; nodePortsMap and the saved point maps are freed at the
		// end of placeNodes.
		portOwnerMap = graph.createNodeMap();
		nodePortsMap = graph.createNodeMap();
		savedSourcePoints = graph.createEdgeMap();
		savedTargetPoints = graph.createEdgeMap();
		PathList leftEdges = new PathList();
		PathList rightEdges = new PathList();
		routeNodes = new Chain();
		// Positions are doubles so proxies can take fractional places between existing nodes.
		AttributeMap positions = graph.createNodeMap();
		// index of every node within its layer
		for (ListCell layerCell = nodeChain.head(); layerCell != null; layerCell = layerCell.next()) {
			NodeList layer = (NodeList) layerCell.getInfo();
			int position = 0;
			for (ListCell lc = layer.head(); lc != null; lc = lc.next()) {
				positions.setDouble(lc.getInfo(), position);
				position++;
			}
		}
		Comparator outEdgeOrder = new PositionComparator(positions, (byte) 0);
		Comparator inEdgeOrder = new PositionComparator(positions, (byte) 1);
		// Strongly constrained edges sort ahead of free ones; PositionComparator instances built
		// with different byte arguments order each group.
		SideAComparator outComparator = new SideAComparator(outEdgeOrder, new PositionComparator(positions, (byte) 3));
		SideBComparator inComparator = new SideBComparator(inEdgeOrder, new PositionComparator(positions, (byte) 4));
		for (ListCell layerCell = nodeChain.head(); layerCell != null; layerCell = layerCell.next()) {
			NodeList layer = (NodeList) layerCell.getInfo();
			// One LayerInfo per layer, added in layer order; its nodes list is the same list that
			// gets the proxies.
			LayerInfo layerInfo = new LayerInfo(layer);
			routeNodes.add(layerInfo);
			for (ListCell cell = layer.head(); cell != null; cell = cell.next()) {
				Node node = (Node) cell.getInfo();
				// Proxies, which have an owner, get no ports.
				if (portOwnerMap.get(node) == null) {
					NodeBox layout = graph.getNodeLayout(node);
					layerInfo.maxHeight = Math.max(layerInfo.maxHeight, layout.getHeight());
					// Nodes with a twin still count toward maxHeight but get no slots and no
					// proxies.
					if (twinMap.get(node) == null) {
						NodePorts ports = new NodePorts(layout);
						nodePortsMap.set(node, ports);
						node.sortOutEdges(outComparator);
						node.sortInEdges(inComparator);
						// The sort left strongly constrained in-edges at the front, so this block
						// runs only when both kinds are present: the first edge is fixed and the
						// last is free. It then re-inserts each trailing free edge where it
						// disagrees least with inEdgeOrder among all edges before it, fixed ones
						// included.
						if (node.inDegree() > 1) {
							Edge edge = node.lastInEdge();
							Direction lastFlag = sideBFlag(edge);
							Edge firstEdge = node.firstInEdge();
							Direction firstFlag = sideBFlag(firstEdge);
							if ((lastFlag == null || !lastFlag.isStrong()) && firstFlag != null && firstFlag.isStrong()) {
								// fixed edges come first, find the first free one
								for (Edge previous = edge.prevInEdge(); previous != null; previous = previous
										.prevInEdge()) {
									Direction flag = sideBFlag(previous);
									if (flag != null && flag.isStrong()) {
										break;
									}
									edge = previous;
								}
								// move each free edge behind the preceding edge with the lowest order balance
								while (edge != null) {
									// balance counts, over the edges walked so far, those ordered
									// after edge minus those ordered before it; the point where it
									// is lowest is where inserting edge crosses the fewest of
									// them. Example: with F1 ordered before it and F2, E1 after
									// it, the values run -1, 0, 1, so best is F2 and edge moves
									// between F1 and F2. Ties keep the earlier slot because only a
									// strictly lower balance wins.
									int balance = 0;
									Edge best = firstEdge;
									int bestBalance = 0;
									for (Edge other = firstEdge; other != edge; other = other.nextInEdge()) {
										int compare = inEdgeOrder.compare(other, edge);
										if (compare < 0) {
											if (--balance < bestBalance) {
												bestBalance = balance;
												best = other.nextInEdge();
											}
										} else if (compare > 0) {
											balance++;
										}
									}
									Edge moved = edge;
									// The successor is taken before the move, so the walk
									// continues through the edges that followed the moved one.
									edge = edge.nextInEdge();
									if (best != moved) {
										// Repositions the edge among this node's in-edges relative
										// to best; the source end is passed back with its current
										// out-edge neighbour.
										graph.changeEdge(moved, moved.source(), moved.prevOutEdge(), 0, node, best, 1);
									}
								}
							}
						}
						// Same reordering for out-edges, using sideAFlag and outEdgeOrder.
						if (node.outDegree() > 1) {
							Edge edge = node.lastOutEdge();
							Direction lastFlag = sideAFlag(edge);
							Edge firstEdge = node.firstOutEdge();
							Direction firstFlag = sideAFlag(firstEdge);
							if ((lastFlag == null || !lastFlag.isStrong()) && firstFlag != null && firstFlag.isStrong()) {
								for (Edge previous = edge.prevOutEdge(); previous != null; previous = previous
										.prevOutEdge()) {
									Direction flag = sideAFlag(previous);
									if (flag != null && flag.isStrong()) {
										break;
									}
									edge = previous;
								}
								while (edge != null) {
									int balance = 0;
									Edge best = firstEdge;
									int bestBalance = 0;
									for (Edge other = firstEdge; other != edge; other = other.nextOutEdge()) {
										int compare = outEdgeOrder.compare(other, edge);
										if (compare < 0) {
											if (--balance < bestBalance) {
												bestBalance = balance;
												best = other.nextOutEdge();
											}
										} else if (compare > 0) {
											balance++;
										}
									}
									Edge moved = edge;
									edge = edge.nextOutEdge();
									if (best != moved) {
										graph.changeEdge(moved, node, best, 1, moved.target(), moved.prevInEdge(), 0);
									}
								}
							}
						}
						// The proxy queues are reused for each node, so they must be emptied
						// first.
						leftEdges.clear();
						rightEdges.clear();
						double position = positions.getDouble(node);

						Direction previousOut = null;
						for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
							Direction flag = sideAFlag(edge);
							if (strictOrder && (flag == null || flag.isAny())) {
								// choose a side between the sides of the neighbouring edges
								int previousSide = ((previousOut != null ? sideIndex(previousOut.getSide(), 2) : 2) + 3)
										% 4;
								Direction nextFlag = null;
								for (Edge next = edge.nextOutEdge(); next != null && nextFlag == null; next = next
										.nextOutEdge()) {
									nextFlag = sideAFlag(next);
								}
								// The look-ahead stops at the first later edge whose flag is
								// non-null, even if that flag is any.
								int nextSide = ((nextFlag != null ? sideIndex(nextFlag.getSide(), 1) : 1) + 3) % 4;
								int side;
								// Rotated index 1 is kept when the neighbours enclose it; when
								// both lie beyond it the smaller wins, otherwise the larger.
								// Example: previous west gives (3+3)%4 = 2 and next east gives 0,
								// so side 1 is chosen.
								if (previousSide >= 1 && nextSide <= 1) {
									side = 1;
								} else if (previousSide > 1 && nextSide > 1) {
									side = Math.min(previousSide, nextSide);
								} else {
									side = Math.max(previousSide, nextSide);
								}
								// Maps the rotated index back to a Direction; index 2 falls to the
								// default case.
								switch (side) {
									case 0:
										flag = Direction.of((byte) 4);
										break;
									case 1:
										flag = Direction.of((byte) 2);
										break;
									case 3:
										flag = Direction.of((byte) 1);
										break;
									default:
										flag = Direction.of((byte) 8);
										break;
								}
							}
							// The chosen flag, not the original null, becomes the previous side
							// for the next free edge, so consecutive free edges are decided
							// against it.
							previousOut = flag;
							// Out-edges without a usable side, and south ones, stay on the centre
							// slot of side 2 and keep their edge; east ones go to the trailing
							// slot of side 1 and are queued for a proxy on the right; west and
							// north ones go to the leading slots of sides 3 and 0 and are queued
							// for a proxy on the left. addFirst stores a slot's edges in reverse
							// encounter order.
							if (flag == null || flag.isAny() || flag.isSouth()) {
								ports.getCenterSide(2).edges.addFirst(edge);
							} else if (flag.isEast()) {
								ports.getTrailingSide(1).edges.add(edge);
								rightEdges.addFirst(edge);
							} else if (flag.isWest()) {
								ports.getLeadingSide(3).edges.addFirst(edge);
								leftEdges.add(edge);
							} else if (flag.isNorth()) {
								ports.getLeadingSide(0).edges.addFirst(edge);
								leftEdges.add(edge);
							}
						}
						Direction previousIn = null;
						for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
							Direction flag = sideBFlag(edge);
							if (strictOrder && (flag == null || flag.isAny())) {
								// For in-edges the rotation is two, so the fallbacks give
								// previousSide (2+2)%4 = 0 and nextSide (1+2)%4 = 3; the first
								// branch then picks 2, which maps to Direction.of((byte) 1), the
								// value of defaultFlagB.
								int previousSide = ((previousIn != null ? sideIndex(previousIn.getSide(), 2) : 2) + 2)
										% 4;
								Direction nextFlag = null;
								for (Edge next = edge.nextInEdge(); next != null && nextFlag == null; next = next
										.nextInEdge()) {
									nextFlag = sideBFlag(next);
								}
								int nextSide = ((nextFlag != null ? sideIndex(nextFlag.getSide(), 1) : 1) + 2) % 4;
								int side;
								if (previousSide <= 2 && nextSide >= 2) {
									side = 2;
								} else if (previousSide > 2 && nextSide > 2) {
									side = Math.min(previousSide, nextSide);
								} else {
									side = Math.max(previousSide, nextSide);
								}
								switch (side) {
									case 0:
										flag = Direction.of((byte) 2);
										break;
									case 1:
										flag = Direction.of((byte) 8);
										break;
									case 3:
										flag = Direction.of((byte) 4);
										break;
									default:
										flag = Direction.of((byte) 1);
										break;
								}
							}
							previousIn = flag;
							// In-edges mirror the out-edge rule: without a usable side, or north,
							// they use the centre slot of side 0; east ones go right of the node;
							// west and south ones go left.
							if (flag == null || flag.isNorth() || flag.isAny()) {
								ports.getCenterSide(0).edges.add(edge);
							} else if (flag.isEast()) {
								ports.getLeadingSide(1).edges.add(edge);
								rightEdges.addFirst(edge);
							} else if (flag.isWest()) {
								ports.getTrailingSide(3).edges.addFirst(edge);
								leftEdges.add(edge);
							} else if (flag.isSouth()) {
								ports.getTrailingSide(2).edges.addFirst(edge);
								leftEdges.add(edge);
							}
						}

						// Nodes without primary or secondary ports read from the shared
						// placeholder, and the two flags decide whose steps and starts are set.
						NodePorts primaryPorts = emptyPorts;
						NodePorts secondaryPorts = emptyPorts;
						boolean hasSecondary;
						if (secondaryRouter.hasPorts(node)) {
							secondaryPorts = secondaryRouter.getPorts(node);
							hasSecondary = true;
						} else {
							hasSecondary = false;
						}
						boolean hasPrimary;
						if (primaryRouter.hasPorts(node)) {
							primaryPorts = primaryRouter.getPorts(node);
							primaryRouter.preparePorts(node, (PrimaryRouter.SidePorts) primaryPorts);
							hasPrimary = true;
						} else {
							hasPrimary = false;
						}
						double portSpacing = getSpacing();
						// The nine slots of a side (secondary, own and primary, each leading,
						// centre and trailing) share one step computed from their total edge
						// count, so all ports on a side are spaced evenly.
						for (int side = 3; side >= 0; side--) {
							PortSide secondaryLeading = secondaryPorts.getLeadingSide(side);
							PortSide secondaryCenter = secondaryPorts.getCenterSide(side);
							PortSide primaryLeading = primaryPorts.getLeadingSide(side);
							PortSide leading = ports.getLeadingSide(side);
							PortSide center = ports.getCenterSide(side);
							PortSide primaryCenter = primaryPorts.getCenterSide(side);
							PortSide primaryTrailing = primaryPorts.getTrailingSide(side);
							PortSide trailing = ports.getTrailingSide(side);
							PortSide secondaryTrailing = secondaryPorts.getTrailingSide(side);
							int count = secondaryLeading.edges.size() + secondaryCenter.edges.size()
									+ leading.edges.size() + primaryLeading.edges.size() + center.edges.size()
									+ primaryCenter.edges.size() + primaryTrailing.edges.size()
									+ trailing.edges.size() + secondaryTrailing.edges.size();
							double length = ports.getSideLength(side);
							// Example: side length 100, 3 edges over the nine slots and gapRatio
							// 0.5 give step 100/3 ≈ 33.3 and offset (100 - 66.7)/2 ≈ 16.7, so
							// ports fall at 16.7, 50 and 83.3.
							double step = getPortDistance(length, count);
							double offset = getPortOffset(length, count, step);
							trailing.step = step;
							center.step = step;
							leading.step = step;
							if (hasSecondary) {
								secondaryTrailing.step = step;
								secondaryCenter.step = step;
								secondaryLeading.step = step;
							}
							if (hasPrimary) {
								primaryTrailing.step = step;
								primaryCenter.step = step;
								primaryLeading.step = step;
							}
							// On odd sides, east and west, the own leading and trailing slots use
							// minGap minus the port spacing, clamped at zero; the own centre slot
							// starts with no distances.
							if ((side & 1) == 1) {
								leading.setDistances(Math.max(minGap - portSpacing, 0.0), portSpacing);
								center.setDistances(0.0, 0.0);
								trailing.setDistances(Math.max(minGap - portSpacing, 0.0), portSpacing);
							} else {
								leading.setDistances(minGap, portSpacing);
								center.setDistances(0.0, 0.0);
								trailing.setDistances(minGap, portSpacing);
							}
							// Secondary and primary slots use the full minGap, except the primary
							// centre slot on odd sides.
							secondaryLeading.setDistances(minGap, portSpacing);
							secondaryCenter.setDistances(minGap, 0.0);
							secondaryTrailing.setDistances(minGap, portSpacing);
							primaryLeading.setDistances(minGap, portSpacing);
							if ((side & 1) == 1) {
								primaryCenter.setDistances(Math.max(minGap - portSpacing, 0.0), 0.0);
							} else {
								primaryCenter.setDistances(minGap, 0.0);
							}
							primaryTrailing.setDistances(minGap, portSpacing);
							// Leading slots are laid end to end from offset: secondary first, then
							// on odd sides primary before own and on even sides own before
							// primary, then secondary centre, own centre and primary centre.
							// getEndPosition is start plus step times edge count, so each slot
							// begins where the previous one's edges end.
							double leadingPosition = offset;
							if (hasSecondary) {
								secondaryLeading.init(leadingPosition, 0.0);
								leadingPosition = secondaryLeading.getEndPosition();
							}
							if ((side & 1) == 1) {
								if (hasPrimary) {
									primaryLeading.init(leadingPosition, 0.0);
									leadingPosition = primaryLeading.getEndPosition();
								}
								leading.setDistances(Math.max(minGap - portSpacing, 0.0), 0.0);
								leading.init(leadingPosition, 0.0);
								leadingPosition = leading.getEndPosition();
							} else {
								leading.init(leadingPosition, 0.0);
								leadingPosition = leading.getEndPosition();
								if (hasPrimary) {
									primaryLeading.init(leadingPosition, 0.0);
									leadingPosition = primaryLeading.getEndPosition();
								}
							}
							if (hasSecondary) {
								secondaryCenter.init(leadingPosition, 0.0);
								leadingPosition = secondaryCenter.getEndPosition();
							}
							center.init(leadingPosition, 0.0);
							double centerEnd = center.getEndPosition();
							if (hasPrimary) {
								primaryCenter.init(centerEnd, 0.0);
							}
							// Trailing slots restart at offset because they are anchored at the
							// opposite corner and run backwards along the side, filling from that
							// end toward the centre.
							double trailingPosition = offset;
							if (hasSecondary) {
								secondaryTrailing.init(trailingPosition, 0.0);
								trailingPosition = secondaryTrailing.getEndPosition();
							}
							if ((side & 1) == 1) {
								if (hasPrimary) {
									primaryTrailing.init(trailingPosition, 0.0);
									trailingPosition = primaryTrailing.getEndPosition();
								}
								trailing.setDistances(Math.max(minGap - portSpacing, 0.0), 0.0);
								trailing.init(trailingPosition, 0.0);
							} else {
								trailing.init(trailingPosition, 0.0);
								double trailingEnd = trailing.getEndPosition();
								if (hasPrimary) {
									primaryTrailing.init(trailingEnd, 0.0);
								}
							}
							// Primary slots get their points now; own leading and trailing edges
							// wait until placeNodes reattaches them from their proxies, and own
							// centre edges are spread around fixed ports.
							if (hasPrimary) {
								assignPortPoints(primaryLeading, node);
								assignPortPoints(primaryCenter, node);
								assignPortPoints(primaryTrailing, node);
							}
							distributePortPoints(center, node);
						}
						// extents holds, per side, the distance from the node that the centre
						// slots must clear; it stays zero when neither router has ports for this
						// node.
						double[] extents = new double[4];
						if (hasSecondary || hasPrimary) {
							if (hasSecondary) {
								secondaryRouter.applyPorts(node);
							}
							for (int side = 3; side >= 0; side--) {
								PortSide secondaryLeading = secondaryPorts.getLeadingSide(side);
								PortSide leading = ports.getLeadingSide(side);
								PortSide primaryLeading = primaryPorts.getLeadingSide(side);
								PortSide center = ports.getCenterSide(side);
								PortSide secondaryCenter = secondaryPorts.getCenterSide(side);
								PortSide primaryCenter = primaryPorts.getCenterSide(side);
								PortSide primaryTrailing = primaryPorts.getTrailingSide(side);
								PortSide trailing = ports.getTrailingSide(side);
								PortSide secondaryTrailing = secondaryPorts.getTrailingSide(side);
								// On odd sides distances stack outward secondary, then primary,
								// then own; on even sides secondary, then own, then primary. Each
								// setBaseDistance starts a group at the extent of the group below
								// it.
								if ((side & 1) == 1) {
									if (hasPrimary) {
										primaryLeading.setBaseDistance(secondaryLeading.distance);
										primaryTrailing.setBaseDistance(secondaryTrailing.distance);
										leading.setBaseDistance(primaryLeading.getExtent());
										trailing.setBaseDistance(primaryTrailing.getExtent());
									} else {
										leading.setBaseDistance(secondaryLeading.distance);
										trailing.setBaseDistance(secondaryTrailing.distance);
									}
									extents[side] = Math.max(leading.getExtent(), trailing.getExtent());
								} else {
									leading.setBaseDistance(secondaryLeading.distance);
									trailing.setBaseDistance(secondaryTrailing.distance);
									if (hasPrimary) {
										primaryLeading.setBaseDistance(leading.getExtent());
										primaryTrailing.setBaseDistance(trailing.getExtent());
										PrimaryRouter.SidePorts sidePorts = (PrimaryRouter.SidePorts) primaryPorts;
										// Side 0 takes counts 0 and 1 of the primary ports, side 2
										// counts 2 and 3, as the edge counts for the required
										// distance.
										if (side == 0) {
											extents[side] = Math.max(
													primaryLeading.getRequiredDistanceFor(sidePorts.counts[0]),
													primaryTrailing.getRequiredDistanceFor(sidePorts.counts[1]));
										} else {
											extents[side] = Math.max(
													primaryLeading.getRequiredDistanceFor(sidePorts.counts[2]),
													primaryTrailing.getRequiredDistanceFor(sidePorts.counts[3]));
										}
										// When primary leading or trailing slots hold edges, the
										// extent is at least minGap minus spacing.
										if (primaryLeading.edges.size() > 0 || primaryTrailing.edges.size() > 0) {
											extents[side] = Math.max(minGap - getSpacing(), extents[side]);
										}
									} else {
										extents[side] = Math.max(leading.getExtent(), trailing.getExtent());
										if (hasSecondary) {
											extents[side] = Math.max(extents[side], secondaryCenter.distance);
										}
									}
								}
								// Secondary centre edges need their own extent plus one spacing.
								if (secondaryCenter.edges.size() > 0) {
									extents[side] = Math.max(extents[side], secondaryCenter.getExtent() + getSpacing());
								}
								// Centre edges start outside everything else on this side.
								center.setBaseDistance(extents[side]);
								if (hasPrimary) {
									primaryCenter.setBaseDistance(extents[side]);
								}
							}
						}
						// With primary ports the top and bottom margins are the computed extents
						// and the left and right margins the primary extents plus spacing times a
						// factor from the primary ports; otherwise all four come from this node's
						// own slots.
						if (hasPrimary) {
							PrimaryRouter.SidePorts sidePorts = (PrimaryRouter.SidePorts) primaryPorts;
							double westExtra = sidePorts.factors[1] * getSpacing();
							double eastExtra = sidePorts.factors[0] * getSpacing();
							setMargins(node, extents[0], extents[2], primaryPorts.getExtent(3) + westExtra,
									primaryPorts.getExtent(1) + eastExtra);
						} else {
							setMargins(node, ports.getRequiredDistance(0), ports.getRequiredDistance(2),
									ports.getExtent(3), ports.getExtent(1));
						}
						layerInfo.maxHeight = Math.max(layerInfo.maxHeight, layout.getHeight());

						// edges on the west or opposite side get proxy nodes left of the node,
						// edges on the east side get proxy nodes right of it
						Object level = levelIndex.get(node);
						if (!leftEdges.isEmpty()) {
							// Left proxies get positions spread over 0.1 starting 0.4 below the
							// node's position, right proxies over 0.1 starting 0.1 above it, so
							// all stay strictly between the node and its neighbours' whole-number
							// positions. Example: a node at 5 with two left edges and one right
							// edge gives 4.6, 4.65 and 5.1.
							double step = 0.1 / leftEdges.size();
							double proxyPosition = position - 0.4;
							for (ListCell edgeCell = leftEdges.head(); edgeCell != null; edgeCell = edgeCell.next()) {
								Node proxy = createProxy((Edge) edgeCell.getInfo(), node, level);
								positions.setDouble(proxy, proxyPosition);
								// Each left proxy is inserted directly before the node, after the
								// earlier ones, so left proxies keep the order of leftEdges.
								layer.insertBefore(proxy, cell);
								proxyPosition += step;
							}
						}
						if (!rightEdges.isEmpty()) {
							double step = 0.1 / rightEdges.size();
							double proxyPosition = position + 0.1;
							// rightEdges was built with addFirst, so walking from the tail visits
							// edges in encounter order; moving cell to each new proxy keeps them
							// in that order and makes the outer loop continue after the last
							// proxy.
							for (ListCell edgeCell = rightEdges.tail(); edgeCell != null; edgeCell = edgeCell.prev()) {
								Node proxy = createProxy((Edge) edgeCell.getInfo(), node, level);
								positions.setDouble(proxy, proxyPosition);
								cell = layer.insertAfter(proxy, cell);
								proxyPosition += step;
							}
						}
					}
				}
			}
		}
		// positions is needed only during this pass.
		graph.removeAttributeMap(positions);
	}

	/**
	 * Detaches one end of edge from node and attaches it to a new small proxy in the same layer,
	 * records the owner in portOwnerMap and saves the port offset so placeNodes can restore it for
	 * fixed ends.
	 */
	private Node createProxy(Edge edge, Node node, Object level) {
		Node proxy = graph.createNode();
		portKinds.set(proxy, LayerTypes.PROXY);
		graph.setSize(proxy, 1.0, 0.5);
		levelIndex.set(proxy, level);
		// When node is the source, the source end moves; otherwise the target end.
		if (edge.source() == node) {
			portOwnerMap.set(proxy, edge.source());
			savedSourcePoints.set(edge, graph.getSourcePortOffset(edge));
			graph.setSourcePortOffset(edge, Point.ORIGIN);
			graph.changeEdge(edge, proxy, edge.target());
		} else {
			portOwnerMap.set(proxy, edge.target());
			savedTargetPoints.set(edge, graph.getTargetPortOffset(edge));
			graph.setTargetPortOffset(edge, Point.ORIGIN);
			graph.changeEdge(edge, edge.source(), proxy);
		}
		return proxy;
	}

	/**
	 * Margins are written only while the margin maps exist, between createMarginMaps and
	 * releaseMarginMaps.
	 */
	private void setMargins(Node node, double top, double bottom, double left, double right) {
		if (topMargin != null) {
			topMargin.setDouble(node, top);
		}
		if (bottomMargin != null) {
			bottomMargin.setDouble(node, bottom);
		}
		if (leftMargin != null) {
			leftMargin.setDouble(node, left);
		}
		if (leftMargin != null) {
			leftMargin.setDouble(node, left);
		}
		if (rightMargin != null) {
			rightMargin.setDouble(node, right);
		}
	}

	/**
	 * Left and right margins are published under the layout inset keys; top and bottom margins
	 * stay private and are read by placeNodes.
	 */
	private void createMarginMaps() {
		leftMargin = graph.createNodeMap();
		rightMargin = graph.createNodeMap();
		graph.setMap(Layout.LEFT_INSET_KEY, leftMargin);
		graph.setMap(Layout.RIGHT_INSET_KEY, rightMargin);
		topMargin = graph.createNodeMap();
		bottomMargin = graph.createNodeMap();
	}

	/**
	 * Left and right margins are also unregistered from their inset keys.
	 */
	private void releaseMarginMaps() {
		// Each provider is removed before its map and every field is nulled, so a second call does
		// nothing.
		if (leftMargin != null) {
			graph.removeDataProvider(Layout.LEFT_INSET_KEY);
			graph.removeAttributeMap(leftMargin);
			leftMargin = null;
		}
		if (rightMargin != null) {
			graph.removeDataProvider(Layout.RIGHT_INSET_KEY);
			graph.removeAttributeMap(rightMargin);
			rightMargin = null;
		}
		if (topMargin != null) {
			graph.removeAttributeMap(topMargin);
			topMargin = null;
		}
		if (bottomMargin != null) {
			graph.removeAttributeMap(bottomMargin);
			bottomMargin = null;
		}
	}

	/**
	 * Spreads count ports over length with an end gap of gapRatio steps on each side: length =
	 * step × (count - 1 + 2 × gapRatio). Example: length 90, count 4, gapRatio 0.5 give 90/4 =
	 * 22.5. One port or none needs no step.
	 */
	public double getPortDistance(double length, int count) {
		if (count <= 1) {
			return 0.0;
		}
		return length / (count - 1 + 2.0 * gapRatio);
	}

	/**
	 * Distance from the side's start to the first port: half of what the ports do not cover, which
	 * equals gapRatio times distance when distance came from getPortDistance; a single port sits
	 * at the middle. Example: 90, 4 and 22.5 give (90 - 67.5)/2 = 11.25.
	 */
	public double getPortOffset(double length, int count, double distance) {
		if (count <= 1) {
			return length * 0.5;
		}
		return (length - distance * (count - 1)) * 0.5;
	}

	/**
	 * Degree-2 nodes never belong to a group; every other node asks the special router, so this is
	 * only called on bus layers, which exist only with a special router.
	 */
	private Object busGroupOf(Node node) {
		return node.degree() == 2 ? null : specialRouter.getGroupOf(node);
	}

	/**
	 * Walks the layers top to bottom, moving each down by the accumulated shift and widening the
	 * gap to the next non-bus layer for channels or a band; bus layers in between are removed from
	 * routeNodes and their nodes placed inside the gap. Afterwards it reattaches proxied edges
	 * with bends, lets the routers finish and copies every collected bend into the edge layouts.
	 * It needs the maps built by assignRoutes and the margin maps.
	 */
	private void placeNodes() {
		bendLists = new HashMap<>();
		primaryRouter.prepareLayers(routeNodes);
		// shift is the total downward move applied to the current layer; it grows by each gap so
		// every later layer follows.
		double shift = 0.0;
		// One assigner is reset for each gap; its segments use the fixed y values -2000 and 2000
		// at their ends and take their x values from the edges.
		LevelAssigner assigner = new LevelAssigner(-1000.0, 1000.0);
		int layerIndex = 0;
		double spacing = getSpacing();
		for (ListCell layerCell = routeNodes.head(); layerCell != null; layerCell = layerCell.next()) {
			LayerInfo info = (LayerInfo) layerCell.getInfo();
			NodeList layer = info.nodes;
			double top = Double.MAX_VALUE;
			double bottom = -Double.MAX_VALUE;
			double layerBottom = -Double.MAX_VALUE;
			for (ListCell cell = layer.head(); cell != null; cell = cell.next()) {
				Node node = (Node) cell.getInfo();
				NodeBox layout = graph.getNodeLayout(node);
				// layerBottom is measured before the shift and bottom after it, which the below
				// computation relies on.
				layerBottom = Math.max(layerBottom, layout.getY() + layout.getHeight());
				layout.setLocation(layout.getX(), layout.getY() + shift);
				top = Math.min(top, layout.getY() - topMargin.getDouble(node));
				bottom = Math.max(bottom, layout.getY() + layout.getHeight() + bottomMargin.getDouble(node));
			}
			Object kind = LayerTypes.typeOf(layer, portKinds);
			// below is the space the bottom margins and bottomExtra add under the lowest node.
			// Example: nodes ending at 100 before a shift of 20, with a margin making bottom 130,
			// give 10 plus bottomExtra.
			double below = bottom - (layerBottom + shift) + info.bottomExtra;
			double gap = below;
			info.top = top;
			info.bottom = bottom;
			if (layerCell.next() != null) {
				LayerInfo nextInfo = (LayerInfo) layerCell.next().getInfo();
				LayerInfo afterNextInfo = layerCell.next().next() != null
						? (LayerInfo) layerCell.next().next().getInfo()
						: null;
				Integer nextLevel = new Integer(layerIndex + 1);
				boolean sourceBus = false;
				boolean targetBus = false;
				// A following source-group layer marks a bus, and the layer after it may be a
				// target-group layer too. targetInfo then skips the one or two bus layers, and
				// layerIndex is advanced by the same amount so it keeps matching the layer numbers
				// the special router reports.
				if (specialRouter != null && specialRouter.getSourceGroupLayers().contains(nextLevel)) {
					sourceBus = true;
					targetBus = afterNextInfo != null
							&& specialRouter.getTargetGroupLayers().contains(new Integer(layerIndex + 2));
				} else if (specialRouter != null && specialRouter.getTargetGroupLayers().contains(nextLevel)) {
					sourceBus = false;
					targetBus = true;
				}
				LayerInfo targetInfo;
				if (sourceBus && targetBus) {
					targetInfo = (LayerInfo) layerCell.next().next().next().getInfo();
					layerIndex += 2;
				} else if (sourceBus || targetBus) {
					targetInfo = (LayerInfo) layerCell.next().next().getInfo();
					layerIndex++;
				} else {
					targetInfo = nextInfo;
				}
				Object targetKind = LayerTypes.typeOf(targetInfo.nodes, portKinds);
				double required = 0.0;
				double targetTopGap = 0.0;
				double sourceBottomGap = 0.0;
				boolean addBand = true;
				// required is the least distance between the two layers: half a band, at least
				// minGap, for each regular layer, but one full band when both are regular.
				// Example: minGap 10 and bandHeight 30 give 15 next to a non-regular layer and 30
				// between two regular ones, and then no extra band is added.
				if (kind != LayerTypes.EMPTY && targetKind != LayerTypes.EMPTY) {
					if (kind == LayerTypes.REGULAR) {
						required = Math.max(minGap, 0.5 * bandHeight);
					}
					if (targetKind == LayerTypes.REGULAR) {
						required += Math.max(minGap, 0.5 * bandHeight);
						if (kind == targetKind) {
							required = Math.max(minGap, bandHeight);
							addBand = false;
						}
					}
				}
				boolean sourceRegular = false;
				if (kind == LayerTypes.REGULAR) {
					sourceBottomGap = minGap;
					sourceRegular = true;
				}
				boolean targetRegular = false;
				if (targetKind == LayerTypes.REGULAR) {
					targetTopGap = minGap;
					targetRegular = true;
				}
				// nextTop and nextTopWithMargin measure the space that the target layer's top
				// margins claim above its nodes.
				double nextTop = Double.MAX_VALUE;
				double nextTopWithMargin = Double.MAX_VALUE;
				for (ListCell cell = targetInfo.nodes.head(); cell != null; cell = cell.next()) {
					Node node = (Node) cell.getInfo();
					NodeBox layout = graph.getNodeLayout(cell.getInfo());
					nextTop = Math.min(nextTop, layout.getY());
					nextTopWithMargin = Math.min(nextTopWithMargin, layout.getY() - topMargin.getDouble(node));
				}
				double above = nextTop - nextTopWithMargin + targetInfo.topExtra;
				gap += above;
				// bottomGap and topGap are the extra space a regular layer needs beyond its
				// margins to reach minGap. Example: below 4 and minGap 10 give bottomGap 6.
				double bottomGap = below < sourceBottomGap ? sourceBottomGap - below : 0.0;
				double topGap = above < targetTopGap ? targetTopGap - above : 0.0;
				assigner.reset(-1000.0, 1000.0, (byte) 1);
				if (!sourceBus && !targetBus) {
					if (compact) {
						// route the edges between the layers in horizontal channels
						for (ListCell cell = layer.head(); cell != null; cell = cell.next()) {
							for (Edge edge = ((Node) cell.getInfo()).firstOutEdge(); edge != null; edge = edge
									.nextOutEdge()) {
								Point source = graph.getSourcePointAbs(edge);
								Point target = graph.getTargetPointAbs(edge);
								// Vertical edges need no channel.
								if (source.x != target.x) {
									assigner.addSegment(edge, new Point(source.x, -2000.0),
											new Point(target.x, 2000.0));
								}
							}
						}
						assigner.computeLevels();
						int channels = assigner.getLevelCount();
						// With channels the gap grows by the space between channels plus a gap at
						// each end, at least spacing and at least minGap next to a regular layer.
						// Example: spacing 20, minGap 10 and three channels without a margin
						// shortfall add 2 × 20 + 20 + 20 = 80. Without channels one spacing is
						// added, and only if there are margins.
						if (channels > 0) {
							bottomGap = Math.max(bottomGap, sourceRegular ? Math.max(minGap, spacing) : spacing);
							topGap = Math.max(topGap, targetRegular ? Math.max(minGap, spacing) : spacing);
							gap += (channels - 1) * spacing + bottomGap + topGap;
						} else {
							bottomGap = 0.0;
							topGap = 0.0;
							if (above > 0.0 || below > 0.0) {
								gap += spacing;
							}
						}
						double channelTop;
						// When the gap falls short of required, the difference is added to shift
						// and half of it is put above the channels, centring them in the extra
						// room.
						if (gap < required) {
							channelTop = nextTop + shift + below + bottomGap + (required - gap) * 0.5;
							shift += required - gap;
						} else {
							channelTop = nextTop + shift + below + bottomGap;
						}
						// Each channel edge gets two bends at its level's y, one at the source x
						// and one at the target x, so it runs down, across and down.
						for (Iterator it = assigner.keyIterator(); it.hasNext();) {
							Edge edge = (Edge) it.next();
							Point source = graph.getSourcePointAbs(edge);
							Point target = graph.getTargetPointAbs(edge);
							double y = channelTop + assigner.getLevel(edge) * spacing;
							Chain bends = getBendList(edge);
							bends.add(new Point(source.x, y));
							bends.add(new Point(target.x, y));
						}
					} else {
						// Without compaction the gap gets a fixed band instead of channels:
						// between two regular layers the band is already in required; otherwise a
						// band is added only if some out-edge of the layer shifts by more than 2
						// horizontally.
						if (addBand) {
							boolean straight = true;
							for (ListCell cell = layer.head(); cell != null && straight; cell = cell.next()) {
								for (Edge edge = ((Node) cell.getInfo()).firstOutEdge(); edge != null; edge = edge
										.nextOutEdge()) {
									Point source = graph.getSourcePointAbs(edge);
									Point target = graph.getTargetPointAbs(edge);
									if (Math.abs(source.x - target.x) > 2.0) {
										straight = false;
										break;
									}
								}
							}
							if (!straight) {
								required += bandHeight;
							}
						} else {
							required = Math.max(minGap, bandHeight);
						}
						// Here required is added on top of the margins rather than used as a
						// minimum.
						gap += required;
					}
				} else if (sourceBus && targetBus) {
					// Both bus layers are removed from routeNodes and their nodes are placed
					// inside this gap, so the outer loop moves on to the target layer next.
					routeNodes.removeCell(layerCell.next().next());
					routeNodes.removeCell(layerCell.next());
					for (ListCell cell = nextInfo.nodes.head(); cell != null; cell = cell.next()) {
						Node busNode = (Node) cell.getInfo();
						Object group = busGroupOf(busNode);
						// A group-less bus node is followed through its first out-edge into the
						// next bus layer; when that node has no group either, the whole
						// pass-through is one segment keyed by the in-edge, from its source x to
						// the x of the next node's out-edge target.
						if (group == null) {
							Node next = busNode.firstOutEdge().target();
							if (busGroupOf(next) == null) {
								Point source = graph.getSourcePointAbs(busNode.firstInEdge());
								Point target = graph.getTargetPointAbs(next.firstOutEdge());
								if (source.x != target.x) {
									Point from = new Point(source.x, -2000.0);
									Point to = new Point(target.x, 2000.0);
									assigner.addSegment(busNode.firstInEdge(), from, to);
								}
							}
						} else {
							// Grouped nodes add their in-edges as chain segments of the group
							// ending at the node's centre x, so the assigner can give the group a
							// level of its own, read back by getChainLevel.
							double centerX = graph.getCenterX(busNode);
							Point center = new Point(centerX, -2000.0);
							for (Edge edge = busNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
								Point source = graph.getSourcePointAbs(edge);
								if (source.x != center.x) {
									assigner.addChainSegment(edge, group, new Point(source.x, -2000.0), center);
								}
							}
							// A new bundle object per bus node lets all its out-edges to
							// group-less targets form one chain when bundling is on; out-edges to
							// another group get plain segments between centres, and those to the
							// same group get none.
							Object bundle = null;
							if (bundlingEnabled) {
								bundle = new Object();
							}
							for (Edge edge = busNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
								Node target = edge.target();
								Point from = new Point(centerX, -2000.0);
								Object targetGroup = busGroupOf(target);
								if (targetGroup == null) {
									Point end = graph.getTargetPointAbs(target.firstOutEdge());
									if (end.x != from.x) {
										Point to = new Point(end.x, 2000.0);
										if (bundlingEnabled) {
											assigner.addChainSegment(edge, bundle, from, to);
										} else {
											assigner.addSegment(edge, from, to);
										}
									}
								} else if (!targetGroup.equals(group)) {
									Point to = new Point(graph.getCenterX(target), 2000.0);
									if (from.x != to.x) {
										assigner.addSegment(edge, from, to);
									}
								}
							}
						}
					}
					// Target-group nodes of the second bus layer do the same for their out-edges
					// and for the in-edges of group-less bus nodes feeding them.
					for (ListCell cell = afterNextInfo.nodes.head(); cell != null; cell = cell.next()) {
						Node busNode = (Node) cell.getInfo();
						Object group = busGroupOf(busNode);
						if (group != null) {
							double centerX = graph.getCenterX(busNode);
							Point center = new Point(centerX, 2000.0);
							for (Edge edge = busNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
								Point target = graph.getTargetPointAbs(edge);
								if (center.x != target.x) {
									assigner.addChainSegment(edge, group, center, new Point(target.x, 2000.0));
								}
							}
							Point to = new Point(centerX, 2000.0);
							Object bundle = null;
							if (bundlingEnabled) {
								bundle = new Object();
							}
							for (Edge edge = busNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
								Node source = edge.source();
								if (busGroupOf(source) == null) {
									Edge sourceEdge = source.firstInEdge();
									Point start = graph.getSourcePointAbs(sourceEdge);
									if (start.x != to.x) {
										Point from = new Point(start.x, -2000.0);
										if (bundlingEnabled) {
											assigner.addChainSegment(sourceEdge, bundle, from, to);
										} else {
											assigner.addSegment(sourceEdge, from, to);
										}
									}
								}
							}
						}
					}
					// Gap sizing matches the compact branch, except that both end gaps are simply
					// at least spacing.
					assigner.computeLevels();
					int channels = assigner.getLevelCount();
					if (channels > 0) {
						bottomGap = Math.max(bottomGap, spacing);
						topGap = Math.max(topGap, spacing);
						gap += (channels - 1) * spacing + bottomGap + topGap;
					} else {
						bottomGap = 0.0;
						topGap = 0.0;
						if (above > 0.0 || below > 0.0) {
							gap += spacing;
						}
					}
					double channelTop;
					if (gap < required) {
						channelTop = nextTop + shift + below + bottomGap + (required - gap) * 0.5;
						shift += required - gap;
					} else {
						channelTop = nextTop + shift + below + bottomGap;
					}
					// Each bus node is first centred on channelTop, then edge ends are set so each
					// horizontal run lies at channelTop plus its level times spacing.
					for (ListCell cell = nextInfo.nodes.head(); cell != null; cell = cell.next()) {
						Node busNode = (Node) cell.getInfo();
						double centerX = graph.getCenterX(busNode);
						graph.setCenter(busNode, centerX, channelTop);
						Object group = busGroupOf(busNode);
						if (group == null) {
							Node next = busNode.firstOutEdge().target();
							if (busGroupOf(next) == null) {
								Edge inEdge = busNode.firstInEdge();
								Point source = graph.getSourcePointAbs(inEdge);
								Point target = graph.getTargetPointAbs(next.firstOutEdge());
								// Both pass-through nodes sit at channelTop under their ends' x
								// values; the in-edge and the next node's out-edge are bent to the
								// level y, and the edge joining the two nodes is set to run
								// between those end points.
								graph.setCenter(busNode, source.x, channelTop);
								graph.setCenter(next, target.x, channelTop);
								if (source.x != target.x) {
									double y = channelTop + assigner.getLevel(inEdge) * spacing;
									graph.setTargetPointAbs(inEdge, new Point(source.x, y));
									graph.setSourcePointAbs(next.firstOutEdge(), new Point(target.x, y));
								}
								graph.setSourcePointAbs(busNode.firstOutEdge(), graph.getTargetPointAbs(inEdge));
								graph.setTargetPointAbs(busNode.firstOutEdge(),
										graph.getSourcePointAbs(next.firstOutEdge()));
							}
						} else {
							// hasSegmentFor is false when no edge of the group needed a horizontal
							// run, and the node then stays at channelTop; otherwise its in-edges
							// end at their own levels, or at the group level when already aligned.
							if (assigner.hasSegmentFor(group)) {
								double groupY = channelTop + assigner.getChainLevel(group) * spacing;
								graph.setCenter(busNode, centerX, groupY);
								for (Edge edge = busNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
									Point source = graph.getSourcePointAbs(edge);
									if (source.x != centerX) {
										double y = channelTop + assigner.getLevel(edge) * spacing;
										graph.setTargetPointAbs(edge, new Point(source.x, y));
									} else {
										graph.setTargetPointAbs(edge, new Point(source.x, groupY));
									}
								}
							}
							// Out-edges to group-less targets move the target node too and end at
							// their level; those to a different group get two bends.
							for (Edge edge = busNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
								Node target = edge.target();
								Object targetGroup = busGroupOf(target);
								if (targetGroup == null) {
									Point end = graph.getTargetPointAbs(target.firstOutEdge());
									graph.setCenter(target, centerX, channelTop);
									if (end.x != centerX) {
										double y = channelTop + assigner.getLevel(edge) * spacing;
										graph.setTargetPointAbs(edge, new Point(centerX, y));
										graph.setSourcePointAbs(target.firstOutEdge(), new Point(end.x, y));
									}
								} else {
									double targetX = graph.getCenterX(target);
									graph.setCenter(target, targetX, channelTop);
									if (!targetGroup.equals(group) && centerX != targetX) {
										double y = channelTop + assigner.getLevel(edge) * spacing;
										Chain bends = getBendList(edge);
										bends.add(new Point(centerX, y));
										bends.add(new Point(targetX, y));
									}
								}
							}
						}
					}
					// Target-group nodes are placed the same way from below, using their out-edges
					// and the in-edges of the group-less nodes that feed them.
					for (ListCell cell = afterNextInfo.nodes.head(); cell != null; cell = cell.next()) {
						Node busNode = (Node) cell.getInfo();
						Object group = busGroupOf(busNode);
						if (group != null) {
							double centerX = graph.getCenterX(busNode);
							if (assigner.hasSegmentFor(group)) {
								double groupY = channelTop + assigner.getChainLevel(group) * spacing;
								graph.setCenter(busNode, centerX, groupY);
								for (Edge edge = busNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
									Point target = graph.getTargetPointAbs(edge);
									if (target.x != centerX) {
										double y = channelTop + assigner.getLevel(edge) * spacing;
										graph.setSourcePointAbs(edge, new Point(target.x, y));
									} else {
										graph.setSourcePointAbs(edge, new Point(target.x, groupY));
									}
								}
							} else {
								graph.setCenter(busNode, centerX, channelTop);
							}
							for (Edge edge = busNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
								Node source = edge.source();
								if (busGroupOf(source) == null) {
									Edge sourceEdge = source.firstInEdge();
									Point start = graph.getSourcePointAbs(sourceEdge);
									if (start.x != centerX) {
										double y = channelTop + assigner.getLevel(sourceEdge) * spacing;
										graph.setTargetPointAbs(sourceEdge, new Point(start.x, y));
										graph.setSourcePointAbs(edge, new Point(centerX, y));
									}
								}
							}
						}
					}
				} else if (sourceBus) {
					// Only one bus layer follows: it is removed, and its group-less nodes route
					// from the in-edge's source x to the out-edge's target x as one segment keyed
					// by the in-edge.
					routeNodes.removeCell(layerCell.next());
					for (ListCell cell = nextInfo.nodes.head(); cell != null; cell = cell.next()) {
						Node busNode = (Node) cell.getInfo();
						Object group = busGroupOf(busNode);
						if (group == null) {
							Point source = graph.getSourcePointAbs(busNode.firstInEdge());
							Point target = graph.getTargetPointAbs(busNode.firstOutEdge());
							if (source.x != target.x) {
								Point from = new Point(source.x, -2000.0);
								Point to = new Point(target.x, 2000.0);
								assigner.addSegment(busNode.firstInEdge(), from, to);
							}
						} else {
							double centerX = graph.getCenterX(busNode);
							Point center = new Point(centerX, -2000.0);
							for (Edge edge = busNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
								Point source = graph.getSourcePointAbs(edge);
								if (source.x != center.x) {
									assigner.addChainSegment(edge, group, new Point(source.x, -2000.0), center);
								}
							}
							Object bundle = null;
							if (bundlingEnabled) {
								bundle = new Object();
							}
							for (Edge edge = busNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
								Point from = new Point(centerX, -2000.0);
								Point target = graph.getTargetPointAbs(edge);
								if (target.x != from.x) {
									Point to = new Point(target.x, 2000.0);
									if (bundlingEnabled) {
										assigner.addChainSegment(edge, bundle, from, to);
									} else {
										assigner.addSegment(edge, from, to);
									}
								}
							}
						}
					}
					assigner.computeLevels();
					int channels = assigner.getLevelCount();
					if (channels > 0) {
						bottomGap = Math.max(bottomGap, spacing);
						topGap = Math.max(topGap, spacing);
						gap += (channels - 1) * spacing + bottomGap + topGap;
					} else {
						bottomGap = 0.0;
						topGap = 0.0;
						if (above > 0.0 || below > 0.0) {
							gap += spacing;
						}
					}
					double channelTop;
					if (gap < required) {
						channelTop = nextTop + shift + below + bottomGap + (required - gap) * 0.5;
						shift += required - gap;
					} else {
						channelTop = nextTop + shift + below + bottomGap;
					}
					for (ListCell cell = nextInfo.nodes.head(); cell != null; cell = cell.next()) {
						Node busNode = (Node) cell.getInfo();
						Object group = busGroupOf(busNode);
						if (group == null) {
							Edge inEdge = busNode.firstInEdge();
							Point source = graph.getSourcePointAbs(inEdge);
							Point target = graph.getTargetPointAbs(busNode.firstOutEdge());
							graph.setCenter(busNode, source.x, channelTop);
							if (source.x != target.x) {
								double y = channelTop + assigner.getLevel(inEdge) * spacing;
								graph.setTargetPointAbs(inEdge, new Point(source.x, y));
								graph.setSourcePointAbs(busNode.firstOutEdge(), new Point(target.x, y));
							}
						} else {
							double centerX = graph.getCenterX(busNode);
							if (assigner.hasSegmentFor(group)) {
								double groupY = channelTop + assigner.getChainLevel(group) * spacing;
								graph.setCenter(busNode, centerX, groupY);
								for (Edge edge = busNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
									Point source = graph.getSourcePointAbs(edge);
									if (source.x != centerX) {
										double y = channelTop + assigner.getLevel(edge) * spacing;
										graph.setTargetPointAbs(edge, new Point(source.x, y));
									} else {
										graph.setTargetPointAbs(edge, new Point(source.x, groupY));
									}
								}
							} else {
								graph.setCenter(busNode, centerX, channelTop);
							}
							for (Edge edge = busNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
								Point target = graph.getTargetPointAbs(edge);
								if (target.x != centerX) {
									double y = channelTop + assigner.getLevel(edge) * spacing;
									Chain bends = getBendList(edge);
									bends.add(new Point(centerX, y));
									bends.add(new Point(target.x, y));
								}
							}
						}
					}
				} else {
					// A target-group bus layer alone is handled the same way, but group-less
					// pass-throughs are keyed by the out-edge and in-edges are bundled toward each
					// grouped node's centre.
					routeNodes.removeCell(layerCell.next());
					for (ListCell cell = nextInfo.nodes.head(); cell != null; cell = cell.next()) {
						Node busNode = (Node) cell.getInfo();
						Object group = busGroupOf(busNode);
						if (group == null) {
							Point source = graph.getSourcePointAbs(busNode.firstInEdge());
							Point target = graph.getTargetPointAbs(busNode.firstOutEdge());
							if (source.x != target.x) {
								Point from = new Point(source.x, -2000.0);
								Point to = new Point(target.x, 2000.0);
								assigner.addSegment(busNode.firstOutEdge(), from, to);
							}
						} else {
							double centerX = graph.getCenterX(busNode);
							Point center = new Point(centerX, 2000.0);
							for (Edge edge = busNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
								Point target = graph.getTargetPointAbs(edge);
								if (center.x != target.x) {
									assigner.addChainSegment(edge, group, center, new Point(target.x, 2000.0));
								}
							}
							Object bundle = null;
							if (bundlingEnabled) {
								bundle = new Object();
							}
							for (Edge edge = busNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
								Point to = new Point(centerX, 2000.0);
								Point source = graph.getSourcePointAbs(edge);
								if (source.x != to.x) {
									Point from = new Point(source.x, -2000.0);
									if (bundlingEnabled) {
										assigner.addChainSegment(edge, bundle, from, to);
									} else {
										assigner.addSegment(edge, from, to);
									}
								}
							}
						}
					}
					assigner.computeLevels();
					int channels = assigner.getLevelCount();
					// Only the bottom end gap feeds channelTop here; the top end gap is added to
					// gap directly.
					double channelGap;
					if (channels > 0) {
						channelGap = Math.max(bottomGap, spacing);
						gap += (channels - 1) * spacing + channelGap + Math.max(topGap, spacing);
					} else {
						channelGap = 0.0;
						if (above > 0.0 || below > 0.0) {
							gap += spacing;
						}
					}
					double channelTop;
					if (gap < required) {
						channelTop = nextTop + shift + below + channelGap + (required - gap) * 0.5;
						shift += required - gap;
					} else {
						channelTop = nextTop + shift + below + channelGap;
					}
					for (ListCell cell = nextInfo.nodes.head(); cell != null; cell = cell.next()) {
						Node busNode = (Node) cell.getInfo();
						Object group = busGroupOf(busNode);
						if (group == null) {
							Edge outEdge = busNode.firstOutEdge();
							Point target = graph.getTargetPointAbs(outEdge);
							Point source = graph.getSourcePointAbs(busNode.firstInEdge());
							graph.setCenter(busNode, source.x, channelTop);
							if (source.x != target.x) {
								double y = channelTop + assigner.getLevel(outEdge) * spacing;
								graph.setTargetPointAbs(busNode.firstInEdge(), new Point(source.x, y));
								graph.setSourcePointAbs(outEdge, new Point(target.x, y));
							}
						} else {
							double centerX = graph.getCenterX(busNode);
							if (assigner.hasSegmentFor(group)) {
								double groupY = channelTop + assigner.getChainLevel(group) * spacing;
								graph.setCenter(busNode, centerX, groupY);
								for (Edge edge = busNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
									Point target = graph.getTargetPointAbs(edge);
									if (target.x != centerX) {
										double y = channelTop + assigner.getLevel(edge) * spacing;
										graph.setSourcePointAbs(edge, new Point(target.x, y));
									} else {
										graph.setSourcePointAbs(edge, new Point(target.x, groupY));
									}
								}
							} else {
								graph.setCenter(busNode, centerX, channelTop);
							}
							for (Edge edge = busNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
								Point source = graph.getSourcePointAbs(edge);
								if (source.x != centerX) {
									double y = channelTop + assigner.getLevel(edge) * spacing;
									Chain bends = getBendList(edge);
									bends.add(new Point(source.x, y));
									bends.add(new Point(centerX, y));
								}
							}
						}
					}
				}
				shift += gap + (nextTop - layerBottom);
			} else {
				// The last layer only gets its bottom extended so that at least minGap lies below
				// its nodes.
				double extra = below < minGap ? minGap - below : 0.0;
				info.bottom += extra;
			}
			layerIndex++;
		}
		// The secondary router's pass runs after all layers have their final y.
		secondaryRouter.startPass();
		secondaryRouter.finishPass();
		// Second pass: reconnects proxied edges and adds bends that bring centre edges straight
		// into each layer's outer lines.
		for (ListCell layerCell = routeNodes.head(); layerCell != null; layerCell = layerCell.next()) {
			LayerInfo info = (LayerInfo) layerCell.getInfo();
			NodeList layer = info.nodes;
			double bottom = info.bottom + info.bottomExtra;
			double top = info.top - info.topExtra;
			for (ListCell cell = layer.head(); cell != null; cell = cell.next()) {
				Node node = (Node) cell.getInfo();
				// Proxies are skipped; they are removed as their edges are reattached.
				if (portOwnerMap.get(node) == null) {
					NodePorts ports = (NodePorts) nodePortsMap.get(node);
					if (ports != null) {
						// The slots were anchored at the node's position before shifting, so they
						// are moved to its final box before any port point is computed.
						ports.update(graph.getNodeLayout(node));
						if (!compact) {
							for (ListCell edgeCell = ports.getCenterSide(0).edges.head(); edgeCell != null; edgeCell = edgeCell
									.next()) {
								Edge edge = (Edge) edgeCell.getInfo();
								Point target = graph.getTargetPointAbs(edge);
								// An in-edge whose end lies more than 12 below the layer top gets
								// a bend on the top line at the end's x, so it enters vertically;
								// out-edges get the same on the bottom line.
								if (top + 12.0 < target.y) {
									getBendList(edge).addLast(new Point(target.x, top));
								}
							}
							for (ListCell edgeCell = ports.getCenterSide(2).edges.head(); edgeCell != null; edgeCell = edgeCell
									.next()) {
								Edge edge = (Edge) edgeCell.getInfo();
								Point source = graph.getSourcePointAbs(edge);
								if (bottom - 12.0 > source.y) {
									getBendList(edge).addFirst(new Point(source.x, bottom));
								}
							}
						}
						// North out-edges and south in-edges go around the node with a corner;
						// side out-edges drop to the bottom line and side in-edges rise from the
						// top line.
						reattachSourceEdgesWithCorner(node, ports.getLeadingSide(0), bottom);
						reattachSourceEdgesWithCorner(node, ports.getTrailingSide(0), bottom);
						reattachTargetEdgesWithCorner(node, ports.getLeadingSide(2), top);
						reattachTargetEdgesWithCorner(node, ports.getTrailingSide(2), top);
						reattachSourceEdges(node, ports.getTrailingSide(1), bottom);
						reattachTargetEdges(node, ports.getLeadingSide(1), top);
						reattachSourceEdges(node, ports.getLeadingSide(3), bottom);
						reattachTargetEdges(node, ports.getTrailingSide(3), top);
					} else if (!compact) {
						// Nodes without slots, such as those with a twin, get the same top and
						// bottom bends on all their edges.
						for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
							Point target = graph.getTargetPointAbs(edge);
							if (top + 12.0 < target.y) {
								getBendList(edge).addLast(new Point(target.x, top));
							}
						}
						for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
							Point source = graph.getSourcePointAbs(edge);
							if (bottom - 12.0 > source.y) {
								getBendList(edge).addFirst(new Point(source.x, bottom));
							}
						}
					}
				}
			}
		}
		// Bends are copied only after the primary router has placed its layers; then the pass maps
		// are released, while portOwnerMap stays until dispose.
		primaryRouter.updatePorts();
		primaryRouter.placeLayers(routeNodes);
		for (Map.Entry entry : (Set<Map.Entry>) bendLists.entrySet()) {
			Edge edge = (Edge) entry.getKey();
			Chain bends = (Chain) entry.getValue();
			EdgeLayout layout = graph.getEdgeLayout(edge);
			for (ListCell cell = bends.head(); cell != null; cell = cell.next()) {
				Point point = (Point) cell.getInfo();
				layout.addPoint(point.x, point.y);
			}
		}
		bendLists = null;
		graph.removeAttributeMap(nodePortsMap);
		graph.removeDataMap(savedSourcePoints);
		graph.removeDataMap(savedTargetPoints);
	}

	/**
	 * Moves each edge's source end from its proxy back to node. A fixed end regains its saved
	 * offset; a free one takes the slot's next position. The two prepended bends make the edge run
	 * sideways from the port to the proxy's x and then down to y, before any bends added earlier.
	 */
	private void reattachSourceEdges(Node node, PortSide portSide, double y) {
		for (ListCell cell = portSide.edges.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			Chain bends = getBendList(edge);
			Node proxy = edge.source();
			double x = graph.getSourcePointAbs(edge).x;
			// x is read before changeEdge, while the proxy still holds the source end.
			graph.changeEdge(edge, node, edge.target());
			double portY;
			if (isSourceFixed(edge)) {
				graph.setSourcePortOffset(edge, (Point) savedSourcePoints.get(edge));
				portY = graph.getSourcePointAbs(edge).y;
			} else {
				Point port = portSide.toPoint(portSide.nextPosition(), 0.0);
				graph.setSourcePointAbs(edge, port);
				portY = port.y;
			}
			bends.addFirst(new Point(x, y));
			bends.addFirst(new Point(x, portY));
			graph.removeNode(proxy);
		}
	}

	/**
	 * Mirror image for target ends: the bends are appended, coming down to the top line y at the
	 * proxy's x and then across at the port's y into the port.
	 */
	private void reattachTargetEdges(Node node, PortSide portSide, double y) {
		for (ListCell cell = portSide.edges.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			Chain bends = getBendList(edge);
			Node proxy = edge.target();
			double x = graph.getTargetPointAbs(edge).x;
			graph.changeEdge(edge, edge.source(), node);
			double portY;
			if (isTargetFixed(edge)) {
				graph.setTargetPortOffset(edge, (Point) savedTargetPoints.get(edge));
				portY = graph.getTargetPointAbs(edge).y;
			} else {
				Point port = portSide.toPoint(portSide.nextPosition(), 0.0);
				graph.setTargetPointAbs(edge, port);
				portY = port.y;
			}
			bends.addLast(new Point(x, y));
			bends.addLast(new Point(x, portY));
			graph.removeNode(proxy);
		}
	}

	/**
	 * For north out-edges: the edge leaves its port, climbs to cornerY, runs across to the proxy's
	 * x and drops to the bottom line y. nextDistance grows with each edge, so successive edges on
	 * the slot take nested corners.
	 */
	private void reattachSourceEdgesWithCorner(Node node, PortSide portSide, double y) {
		for (ListCell cell = portSide.edges.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			Chain bends = getBendList(edge);
			// Example: distance 0, minDistance 10 and distanceStep 20 give corner distances 20, 40
			// and 60 above the node's top side.
			double cornerY = portSide.yOf(0.0, portSide.nextDistance());
			Node proxy = edge.source();
			double x = graph.getSourcePointAbs(edge).x;
			graph.changeEdge(edge, node, edge.target());
			double portX;
			if (isSourceFixed(edge)) {
				graph.setSourcePortOffset(edge, (Point) savedSourcePoints.get(edge));
				portX = graph.getSourcePointAbs(edge).x;
			} else {
				Point port = portSide.toPoint(portSide.nextPosition(), 0.0);
				graph.setSourcePointAbs(edge, port);
				portX = port.x;
			}
			bends.addFirst(new Point(x, y));
			bends.addFirst(new Point(x, cornerY));
			bends.addFirst(new Point(portX, cornerY));
			graph.removeNode(proxy);
		}
	}

	/**
	 * Same detour for south in-edges, appended to the bend list and passing below the node.
	 */
	private void reattachTargetEdgesWithCorner(Node node, PortSide portSide, double y) {
		for (ListCell cell = portSide.edges.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			Chain bends = getBendList(edge);
			double cornerY = portSide.yOf(0.0, portSide.nextDistance());
			Node proxy = edge.target();
			double x = graph.getTargetPointAbs(edge).x;
			graph.changeEdge(edge, edge.source(), node);
			double portX;
			if (isTargetFixed(edge)) {
				graph.setTargetPortOffset(edge, (Point) savedTargetPoints.get(edge));
				portX = graph.getTargetPointAbs(edge).x;
			} else {
				Point port = portSide.toPoint(portSide.nextPosition(), 0.0);
				graph.setTargetPointAbs(edge, port);
				portX = port.x;
			}
			bends.addLast(new Point(x, y));
			bends.addLast(new Point(x, cornerY));
			bends.addLast(new Point(portX, cornerY));
			graph.removeNode(proxy);
		}
	}

	/**
	 * Creates the list on first use, so every edge touched in placeNodes ends up in bendLists.
	 */
	private Chain getBendList(Edge edge) {
		Chain bends = (Chain) bendLists.get(edge);
		if (bends == null) {
			bends = new Chain();
			bendLists.put(edge, bends);
		}
		return bends;
	}

	/**
	 * Gives each free edge of the slot the next slot position; fixed ends keep their points and
	 * consume no position.
	 */
	private void assignPortPoints(PortSide portSide, Node node) {
		boolean reinserted = false;
		for (ListCell cell = portSide.edges.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			// Edges hidden from the graph are briefly reinserted so their points can be set, then
			// removed again.
			if (!graph.contains(edge)) {
				graph.reInsertEdge(edge);
				reinserted = true;
			}
			if (edge.source() == node) {
				if (!isSourceFixed(edge)) {
					graph.setSourcePointAbs(edge, portSide.toPoint(portSide.nextPosition(), 0.0));
				}
			} else if (!isTargetFixed(edge)) {
				graph.setTargetPointAbs(edge, portSide.toPoint(portSide.nextPosition(), 0.0));
			}
			if (reinserted) {
				reinserted = false;
				graph.removeEdge(edge);
			}
		}
	}

	// spreads the free ports evenly between the fixed ones
	private void distributePortPoints(PortSide portSide, Node node) {
		// Spreads the free edges of a centre slot evenly between the positions of the fixed edges
		// around them, using the slot's start and last position as outer bounds.
		if (portSide.edges.size() < 1) {
			return;
		}
		int[] count = new int[1];
		double[] range = new double[2];
		double start = portSide.start;
		double last = portSide.getLastPosition();
		ListCell previous = null;
		ListCell next = findNextFixed(portSide.edges.head(), node, count);
		// Before the first fixed edge, count free edges fill the run from start to its position
		// with count gaps; with no fixed edge at all they span start to last with count - 1 gaps.
		// Example: three free edges and no fixed one between 0 and 60 give step 30 and points 0,
		// 30 and 60.
		int gaps = count[0] - (next != null ? 0 : 1);
		range[0] = start;
		range[1] = last;
		computeFixedRange(previous, next, portSide, node, range);
		if (gaps > 0) {
			portSide.step = (range[1] - range[0]) / gaps;
		}
		portSide.setStart(range[0]);
		boolean reinserted = false;
		for (ListCell cell = portSide.edges.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			if (!graph.contains(edge)) {
				graph.reInsertEdge(edge);
				reinserted = true;
			}
			if (edge.source() == node) {
				// At a fixed edge its point is kept and the step is recomputed for the free edges
				// up to the next fixed one. Example: fixed at 10, next fixed at 40, two free
				// between: fixedGaps 3, step 10, free points 20 and 30. With no next fixed the
				// free ones end at last.
				if (isSourceFixed(edge)) {
					ListCell fixedCell = cell;
					ListCell nextFixed = findNextFixed(cell.next(), node, count);
					int fixedGaps = count[0] + (fixedCell != null ? 1 : 0) + (nextFixed != null ? 1 : 0) - 1;
					range[0] = start;
					range[1] = last;
					computeFixedRange(fixedCell, nextFixed, portSide, node, range);
					if (fixedGaps > 0) {
						portSide.step = (range[1] - range[0]) / fixedGaps;
						portSide.setStart(range[0] + portSide.step);
					}
				} else {
					graph.setSourcePointAbs(edge, portSide.toPoint(portSide.nextPosition(), 0.0));
				}
			} else if (isTargetFixed(edge)) {
				ListCell fixedCell = cell;
				ListCell nextFixed = findNextFixed(cell.next(), node, count);
				int fixedGaps = count[0] + (fixedCell != null ? 1 : 0) + (nextFixed != null ? 1 : 0) - 1;
				range[0] = start;
				range[1] = last;
				computeFixedRange(fixedCell, nextFixed, portSide, node, range);
				if (fixedGaps > 0) {
					portSide.step = (range[1] - range[0]) / fixedGaps;
					portSide.setStart(range[0] + portSide.step);
				}
			} else {
				graph.setTargetPointAbs(edge, portSide.toPoint(portSide.nextPosition(), 0.0));
			}
			if (reinserted) {
				reinserted = false;
				graph.removeEdge(edge);
			}
		}
	}

	/**
	 * Converts the absolute end points of the bounding fixed edges into positions along the slot;
	 * a null bound leaves its range value as given.
	 */
	private void computeFixedRange(ListCell previous, ListCell next, PortSide portSide, Node node, double[] range) {
		if (next != null) {
			Edge edge = (Edge) next.getInfo();
			Point point = node == edge.source() ? graph.getSourcePointAbs(edge) : graph.getTargetPointAbs(edge);
			range[1] = portSide.positionOf(point.x, point.y);
		}
		if (previous != null) {
			Edge edge = (Edge) previous.getInfo();
			Point point = node == edge.source() ? graph.getSourcePointAbs(edge) : graph.getTargetPointAbs(edge);
			range[0] = portSide.positionOf(point.x, point.y);
		}
	}

	// returns the next cell with a fixed port; count[0] receives the number of free edges skipped
	private ListCell findNextFixed(ListCell cell, Node node, int[] count) {
		if (cell == null) {
			count[0] = 0;
			return null;
		}
		Edge edge = (Edge) cell.getInfo();
		// count[0] receives the number of free edges before the returned fixed cell, or before the
		// list end when null is returned. Example: free, free, fixed returns the third cell with
		// 2.
		boolean fixed = edge.source() == node ? isSourceFixed(edge) : isTargetFixed(edge);
		if (fixed) {
			count[0] = 0;
			return cell;
		}
		int skipped = 0;
		while (!fixed) {
			cell = cell.next();
			skipped++;
			if (cell == null) {
				count[0] = skipped;
				return null;
			}
			Edge nextEdge = (Edge) cell.getInfo();
			fixed = nextEdge.source() == node ? isSourceFixed(nextEdge) : isTargetFixed(nextEdge);
			if (fixed) {
				count[0] = skipped;
				return cell;
			}
		}
		return null;
	}

	public PathList getPrimaryEdges() {
		return primaryRouter.getEdges();
	}

	/**
	 * An end point of a single out-edge reports that edge's source flag; otherwise the target flag
	 * of the first in-edge.
	 */
	private Direction getEndpointFlag(Node node) {
		if (hasSingleOutEdge(node)) {
			return sideAFlag(node.firstOutEdge());
		}
		return sideBFlag(node.firstInEdge());
	}

	/**
	 * Without side maps every source end reports defaultFlagA; with them an edge without a
	 * constraint gives null, which callers treat as free.
	 */
	Direction sideAFlag(Edge edge) {
		if (sideAMap == null) {
			return defaultFlagA;
		}
		return (Direction) sideAMap.get(edge);
	}

	Direction sideBFlag(Edge edge) {
		if (sideBMap == null) {
			return defaultFlagB;
		}
		return (Direction) sideBMap.get(edge);
	}

	/**
	 * Only a non-null strong flag counts as fixed, so null edges and missing constraints are free.
	 */
	private boolean isSourceFixed(Edge edge) {
		if (edge == null) {
			return false;
		}
		Direction flag = sideAFlag(edge);
		return flag != null && flag.isStrong();
	}

	private boolean isTargetFixed(Edge edge) {
		if (edge == null) {
			return false;
		}
		Direction flag = sideBFlag(edge);
		return flag != null && flag.isStrong();
	}

	private boolean hasSingleOutEdge(Node node) {
		return node.outDegree() == 1;
	}

	private boolean hasSingleInEdge(Node node) {
		return node.inDegree() == 1;
	}

	private int countSingleInNodes(NodeList nodes) {
		int count = 0;
		for (ListCell cell = nodes.head(); cell != null; cell = cell.next()) {
			if (hasSingleInEdge((Node) cell.getInfo())) {
				count++;
			}
		}
		return count;
	}

	// maps a side byte to the side index (north 0, east 1, south 2, west 3)
	static int sideIndex(byte side, int fallback) {
		switch (side) {
			case 1:
				return 0;
			case 2:
				return 2;
			case 4:
				return 1;
			case 8:
				return 3;
			// Any other byte, including combined values, returns the caller's fallback.
			default:
				return fallback;
		}
	}

	public double getMinGap() {
		return minGap;
	}

	/**
	 * Kept in step with both routers, since slot distances and layer gaps all use it.
	 */
	public void setMinGap(double minGap) {
		this.minGap = minGap;
		primaryRouter.setMinGap(minGap);
		secondaryRouter.setMinGap(minGap);
	}

	public void setBandHeight(double bandHeight) {
		this.bandHeight = bandHeight;
	}

	public boolean isBundlingEnabled() {
		return bundlingEnabled;
	}

	public void setBundlingEnabled(boolean enabled) {
		bundlingEnabled = enabled;
	}

	/**
	 * Orders in-edges with strongly constrained ones first: two fixed edges by fixedOrder, two
	 * free ones by order.
	 */
	class SideBComparator implements Comparator {
		Comparator order;
		Comparator fixedOrder;

		SideBComparator(Comparator order, Comparator fixedOrder) {
			this.order = order;
			this.fixedOrder = fixedOrder;
		}

		public int compare(Object o1, Object o2) {
			Direction firstFlag = sideBFlag((Edge) o1);
			Direction secondFlag = sideBFlag((Edge) o2);
			if (firstFlag != null && firstFlag.isStrong()) {
				if (secondFlag != null && secondFlag.isStrong()) {
					return fixedOrder.compare(o1, o2);
				}
				return -1;
			}
			if (secondFlag != null && secondFlag.isStrong()) {
				return 1;
			}
			return order.compare(o1, o2);
		}
	}

	/**
	 * Same ordering for out-edges, using sideAFlag.
	 */
	class SideAComparator implements Comparator {
		Comparator order;
		Comparator fixedOrder;

		SideAComparator(Comparator order, Comparator fixedOrder) {
			this.order = order;
			this.fixedOrder = fixedOrder;
		}

		public int compare(Object o1, Object o2) {
			Direction firstFlag = sideAFlag((Edge) o1);
			Direction secondFlag = sideAFlag((Edge) o2);
			if (firstFlag != null && firstFlag.isStrong()) {
				if (secondFlag != null && secondFlag.isStrong()) {
					return fixedOrder.compare(o1, o2);
				}
				return -1;
			}
			if (secondFlag != null && secondFlag.isStrong()) {
				return 1;
			}
			return order.compare(o1, o2);
		}
	}

	/**
	 * Per-layer data for placeNodes: nodes is the layer list including proxies, top and bottom the
	 * span with margins after shifting, and maxHeight the tallest non-proxy node.
	 */
	static final class LayerInfo {
		public NodeList nodes;
		public double top;
		public double bottom;
		/**
		 * Extra space above and below the layer, added when gaps are measured; they start at 0
		 * here.
		 */
		public double topExtra;
		public double bottomExtra;
		public double maxHeight;

		public LayerInfo(NodeList nodes) {
			this.nodes = nodes;
		}
	}

	/**
	 * A run of ports along one side of a node, anchored at a corner (x, y). position moves along
	 * the side by step, distance moves away from the node by distanceStep; unreversed slots walk
	 * clockwise from their corner, reversed ones anticlockwise from the other corner.
	 */
	public static class PortSide {
		int side;
		boolean reversed;
		double y;
		double x;
		public double position;
		public double distance;
		double start = 0.0;
		double minDistance = 20.0;
		double baseDistance = 0.0;
		double step = 20.0;
		double distanceStep = 20.0;
		public PathList edges = new PathList();

		PortSide(double x, double y, int side, boolean reversed) {
			this.side = side;
			this.reversed = reversed;
			this.x = x;
			this.y = y;
		}

		public void setPosition(double position) {
			this.position = position;
		}

		public void setMinDistance(double minDistance) {
			this.minDistance = minDistance;
		}

		public void setStep(double step) {
			this.step = step;
		}

		public void setEqualDistances(double value) {
			setDistances(value, value);
		}

		public void setDistances(double min, double distanceStep) {
			this.distanceStep = distanceStep;
			setMinDistance(min);
		}

		/**
		 * setStart leaves position one step before start, so the first call returns start itself.
		 */
		public double nextPosition() {
			position += step;
			return position;
		}

		/**
		 * The first call jumps at least to minDistance; later ones add distanceStep. Example:
		 * minDistance 30 and distanceStep 20 from 0 give 30, 50, 70.
		 */
		public double nextDistance() {
			if (distance < minDistance) {
				distance = Math.max(distance + distanceStep, minDistance);
			} else {
				distance += distanceStep;
			}
			return distance;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}

		/**
		 * Sets both the along start and the outward base distance before ports are handed out.
		 */
		public void init(double start, double base) {
			setStart(start);
			setBaseDistance(base);
		}

		public void setBaseDistance(double base) {
			baseDistance = base;
			distance = base;
		}

		public void setStart(double start) {
			this.start = start;
			position = start - step;
		}

		/**
		 * Rewinds position and distance to the last start and base, so the same positions can be
		 * handed out again.
		 */
		public void reset() {
			setBaseDistance(baseDistance);
			setStart(start);
		}

		/**
		 * Distance the outermost edge needs: one step per edge above the base, but never less than
		 * minDistance plus a step per further edge. Example: base 0, minDistance 10, step 20 and
		 * three edges give max(60, 50) = 60. getExtent computes the same from the slot's own
		 * edges, and getRequiredDistanceFor from a given count.
		 */
		public double getRequiredDistance() {
			if (edges.size() < 1) {
				return baseDistance;
			}
			return Math.max(baseDistance + distanceStep * edges.size(),
					minDistance + distanceStep * (edges.size() - 1));
		}

		public double getRequiredDistanceFor(int count) {
			if (count == 0) {
				return baseDistance;
			}
			return Math.max(baseDistance + distanceStep * count, minDistance + distanceStep * (count - 1));
		}

		public double getExtent() {
			if (edges.size() == 0) {
				return baseDistance;
			}
			return Math.max(baseDistance + distanceStep * edges.size(),
					minDistance + distanceStep * (edges.size() - 1));
		}

		/**
		 * getLastPosition is the last edge's position; getEndPosition is one step past it, where a
		 * following slot starts.
		 */
		public double getLastPosition() {
			if (edges.size() < 1) {
				return start;
			}
			return start + step * (edges.size() - 1);
		}

		public double getEndPosition() {
			if (edges.size() < 1) {
				return start;
			}
			return start + step * edges.size();
		}

		/**
		 * Converts along, measured from the corner along the side, and across, measured outward,
		 * into a point. Example: unreversed side 1 at (100, 0) with along 10 and across 5 gives
		 * (105, 10).
		 */
		public Point toPoint(double along, double across) {
			if (reversed) {
				switch (side) {
					case 0:
						return new Point(x - along, y - across);
					case 1:
						return new Point(x + across, y - along);
					case 2:
						return new Point(x + along, y + across);
					case 3:
						return new Point(x - across, y + along);
					default:
						throw new RuntimeException("Cannot be!");
				}
			}
			switch (side) {
				case 0:
					return new Point(x + along, y - across);
				case 1:
					return new Point(x + across, y + along);
				case 2:
					return new Point(x - along, y + across);
				case 3:
					return new Point(x - across, y - along);
				default:
					throw new RuntimeException("Cannot be!");
			}
		}

		/**
		 * Inverse of the along part of toPoint for the same side and direction.
		 */
		public double positionOf(double px, double py) {
			if (reversed) {
				switch (side) {
					case 0:
						return x - px;
					case 1:
						return y - py;
					case 2:
						return px - x;
					case 3:
						return py - y;
					default:
						throw new RuntimeException("Cannot be!");
				}
			}
			switch (side) {
				case 0:
					return px - x;
				case 1:
					return py - y;
				case 2:
					return x - px;
				case 3:
					return y - py;
				default:
					throw new RuntimeException("Cannot be!");
			}
		}

		/**
		 * The outward distance does not depend on reversed.
		 */
		public double distanceOf(double px, double py) {
			switch (side) {
				case 0:
					return y - py;
				case 1:
					return px - x;
				case 2:
					return py - y;
				case 3:
					return x - px;
				default:
					throw new RuntimeException("Cannot be!");
			}
		}

		/**
		 * yOf and xOf return one coordinate of toPoint without building a Point.
		 */
		public double yOf(double along, double across) {
			if (reversed) {
				switch (side) {
					case 0:
						return y - across;
					case 1:
						return y - along;
					case 2:
						return y + across;
					case 3:
						return y + along;
					default:
						throw new RuntimeException("Cannot be!");
				}
			}
			switch (side) {
				case 0:
					return y - across;
				case 1:
					return y + along;
				case 2:
					return y + across;
				case 3:
					return y - along;
				default:
					throw new RuntimeException("Cannot be!");
			}
		}

		public double xOf(double along, double across) {
			if (reversed) {
				switch (side) {
					case 0:
						return x - along;
					case 1:
						return x + across;
					case 2:
						return x + along;
					case 3:
						return x - across;
					default:
						throw new RuntimeException("Cannot be!");
				}
			}
			switch (side) {
				case 0:
					return x + along;
				case 1:
					return x + across;
				case 2:
					return x - along;
				case 3:
					return x - across;
				default:
					throw new RuntimeException("Cannot be!");
			}
		}
	}

	// three port slots per side: leading, center and trailing
	public static class NodePorts {
		/**
		 * Twelve slots, three per side: index side × 3 is leading, +1 centre, +2 trailing. Leading
		 * and centre start at the side's first corner in clockwise order; trailing starts at the
		 * next corner and runs backwards.
		 */
		public PortSide[] sides = new PortSide[12];
		public Chain items = new Chain();
		private double height;
		private double width;

		public NodePorts(NodeBox layout) {
			this(layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
		}

		public NodePorts(double x, double y, double width, double height) {
			sides[0] = new PortSide(x, y, 0, false);
			sides[1] = new PortSide(x, y, 0, false);
			// Trailing slots are anchored one corner further on, reversed.
			sides[2] = new PortSide(x + width, y, 0, true);
			sides[3] = new PortSide(x + width, y, 1, false);
			sides[4] = new PortSide(x + width, y, 1, false);
			sides[5] = new PortSide(x + width, y + height, 1, true);
			sides[6] = new PortSide(x + width, y + height, 2, false);
			sides[7] = new PortSide(x + width, y + height, 2, false);
			sides[8] = new PortSide(x, y + height, 2, true);
			sides[9] = new PortSide(x, y + height, 3, false);
			sides[10] = new PortSide(x, y + height, 3, false);
			sides[11] = new PortSide(x, y, 3, true);
			this.width = width;
			this.height = height;
		}

		public void reset() {
			for (int i = 11; i >= 0; i--) {
				sides[i].reset();
			}
		}

		/**
		 * Moves every slot's anchor to the node's current box; positions and distances stay
		 * relative to it.
		 */
		public void update(NodeBox layout) {
			double x = layout.getX();
			double y = layout.getY();
			double right = x + layout.getWidth();
			double bottom = y + layout.getHeight();
			sides[0].x = x;
			sides[0].y = y;
			sides[1].x = x;
			sides[1].y = y;
			sides[2].x = right;
			sides[2].y = y;
			sides[3].x = right;
			sides[3].y = y;
			sides[4].x = right;
			sides[4].y = y;
			sides[5].x = right;
			sides[5].y = bottom;
			sides[6].x = right;
			sides[6].y = bottom;
			sides[7].x = right;
			sides[7].y = bottom;
			sides[8].x = x;
			sides[8].y = bottom;
			sides[9].x = x;
			sides[9].y = bottom;
			sides[10].x = x;
			sides[10].y = bottom;
			sides[11].x = x;
			sides[11].y = y;
		}

		/**
		 * (4 + side & 3) parses as (4 + side) & 3 and wraps sides into 0..3, so side -1 means 3.
		 */
		public PortSide getLeadingSide(int side) {
			return sides[(4 + side & 3) * 3];
		}

		public PortSide getTrailingSide(int side) {
			return sides[2 + (4 + side & 3) * 3];
		}

		public PortSide getCenterSide(int side) {
			return sides[1 + (4 + side & 3) * 3];
		}

		/**
		 * Odd sides, east and west, run along the height.
		 */
		public double getSideLength(int side) {
			return (4 + side & 3 & 1) == 1 ? height : width;
		}

		/**
		 * Returns the largest current outward distance of the side's three slots.
		 */
		public double getDistance(int side) {
			int index = (4 + side & 3) * 3;
			return Math.max(sides[index].distance, Math.max(sides[index + 1].distance, sides[index + 2].distance));
		}

		public double getRequiredDistance(int side) {
			int index = (4 + side & 3) * 3;
			return Math.max(sides[index].getRequiredDistance(),
					Math.max(sides[index + 1].getRequiredDistance(), sides[index + 2].getRequiredDistance()));
		}

		public double getExtent(int side) {
			int index = (4 + side & 3) * 3;
			return Math.max(sides[index].getExtent(),
					Math.max(sides[index + 1].getExtent(), sides[index + 2].getExtent()));
		}

		/**
		 * Puts all three slots of a side at one common distance, the largest current distance plus
		 * the largest distanceStep, and returns it. Example: distances 10, 30 and 20 with steps up
		 * to 20 give 50.
		 */
		public double alignDistances(int side) {
			int index = (4 + side & 3) * 3;
			double step = Math.max(sides[index].distanceStep,
					Math.max(sides[index + 1].distanceStep, sides[index + 2].distanceStep));
			double aligned = Math.max(sides[index].distance + step,
					Math.max(sides[index + 1].distance + step, sides[index + 2].distance + step));
			sides[index].setDistance(aligned);
			sides[index + 1].setDistance(aligned);
			sides[index + 2].setDistance(aligned);
			return aligned;
		}

		/**
		 * Total edges on the side's three slots.
		 */
		public int countEdges(int side) {
			int index = (4 + side & 3) * 3;
			return sides[index].edges.size() + sides[index + 1].edges.size() + sides[index + 2].edges.size();
		}
	}
}
