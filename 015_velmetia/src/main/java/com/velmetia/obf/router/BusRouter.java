/*
 * Routes bus-style connections for a set of BusRequest nodes, using an OrthogonalEdgeRouter found
 * in the layouter chain. route installs per-request port constraint lists and a redirect accessor
 * that falls back to the key itself. assignBackbone then links each request node to the end node
 * of every existing bus, lays these edges out one request at a time, sorts each bus path by cost,
 * and prunes request nodes that are the main source of fewer than minCount buses. connectBuses
 * joins the remaining requests through the pair edges chosen by SpanningTree.compute. The saved
 * data maps are then restored, end segments are pulled onto each request's coordinate, and request
 * edges are reattached to dummy nodes; the loops read OrthogonalEdgeRouter.flag, and these
 * comments follow the path taken when it is false.
 */
package com.velmetia.obf.router;

import com.velmetia.obf.algo.SpanningTree;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.layout.PortConstraintList;
import com.velmetia.obf.layout.PortConstraints;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.ComparisonUtil;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Callers set spacing, minCount and penalty before route; all three start at zero.
 */
class BusRouter {

    /**
     * Key of an edge map that marks which edges the core router routes; assignBackbone and
     * connectBuses each install it around their layout runs and remove it afterwards.
     */
    private static final String BACKBONE_KEY = OrthogonalEdgeRouter.SUBSET_KEY;

    /**
     * First OrthogonalEdgeRouter in the stage chain; its mode and data providers are changed
     * before each layout run.
     */
    private final OrthogonalEdgeRouter coreRouter;
    /**
     * Stage whose doLayout runs the whole chain, which includes coreRouter.
     */
    private final LabelLayouter layouter;

    /**
     * Maps each request node to its BusRequest. computeEdgeCost looks up an edge's source here,
     * and assignBackbone removes the entries of request nodes it deletes; recreated on every route
     * call.
     */
    private Map busByEdge;
    /**
     * Cost per layout point of an edge, added to the path length in computeEdgeCost; 3 points with
     * spacing 10 add 30.
     */
    private double spacing;
    /**
     * Lowest number of buses whose main edge must start at a request node for that node to survive
     * pruning in assignBackbone.
     */
    private int minCount;
    /**
     * Extra cost for trial edges of penalized requests, which moves them later when a bus path is
     * sorted by cost.
     */
    private double penalty;

    /**
     * Throws IllegalArgumentException when no OrthogonalEdgeRouter is reachable through
     * LabelLayouter stages, so the other methods can use coreRouter without null checks.
     */
    BusRouter(LabelLayouter layouter) {
        this.layouter = layouter;
        coreRouter = findCoreRouter(layouter);
        if (coreRouter == null) {
            throw new IllegalArgumentException("No OrthogonalEdgeRouter set as core layouter.");
        }
    }

    double getSpacing() {
        return spacing;
    }

    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    int getMinCount() {
        return minCount;
    }

    void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    double getPenalty() {
        return penalty;
    }

    void setPenalty(double penalty) {
        this.penalty = penalty;
    }

    /**
     * Runs the whole bus pass and returns the dummy nodes made by createBusNodes. The requests
     * list may shrink, because assignBackbone removes requests left without outgoing edges, and
     * the graph keeps the new edges and dummies. The REDIRECT_KEY and PORT_KEY maps present on
     * entry are put back before bends are clamped.
     */
    NodeList route(BusSupport.Context context, List requests) {
        boolean flag = OrthogonalEdgeRouter.flag;
        // Turns off the core router's preprocessing for the layout runs below; it is not switched
        // back on here.
        coreRouter.setPreprocessing(false);

        GraphLayoutBase graph = context.getLayoutGraph();
        // A fresh map per call, so requests from an earlier call never feed computeEdgeCost.
        busByEdge = new HashMap<>();
        DataMap2 redirect = graph.getDataMap(LayoutKeys.REDIRECT_KEY);
        // Wrapped only when a redirect map exists; the wrapper answers keys without a stored
        // target with the key itself, and the original map is reinstalled once routing is done.
        if (redirect != null) {
            // falls back to the key itself when no redirect target is stored
            Accessor redirectMap = new Accessor() {

                public Object get(Object key) {
                    Object target = redirect.get(key);
                    return target != null ? target : key;
                }
            };
            graph.setDataMap(LayoutKeys.REDIRECT_KEY, redirectMap);
        }
        // Saved so it can be restored after the context's node map has served as the PORT_KEY
        // provider.
        DataMap2 portKeyMap = graph.getDataMap(PortConstraintList.PORT_KEY);
        NodeMap nodeMap = context.getNodeMap();
        graph.setDataMap(PortConstraintList.PORT_KEY, nodeMap);
        // Every port constraint is added with this total of existing buses plus new requests; 3
        // buses and 2 requests give 5.
        int busCount = context.getBuses().size() + requests.size();
        Iterator requestIt = requests.iterator();
        while (true) {
            if (requestIt.hasNext()) {
                BusRequest request = (BusRequest) requestIt.next();
                // Keyed by node, so computeEdgeCost can find the request from an edge's source.
                busByEdge.put(request.getNode(), request);
                // The node map is the PORT_KEY provider, so the layout runs see the four
                // constraints from createBusPath for each request node.
                nodeMap.set(request.getNode(), createBusPath(request, busCount));
                if (flag) {
                    break;
                }
                if (!flag) {
                    continue;
                }
            }
            // Runs only after every request has its constraints and busByEdge entry, because both
            // layout passes and the cost function read them.
            assignBackbone(context, requests);
            connectBuses(graph, requests);
            break;
        }
        // Puts the caller's redirect map back in place of the wrapper.
        if (redirect != null) {
            graph.setDataMap(LayoutKeys.REDIRECT_KEY, redirect);
        }
        Iterator resetIt = requests.iterator();
        while (true) {
            if (resetIt.hasNext()) {
                // Clears the constraints of the requests still in the list; requests removed by
                // assignBackbone are no longer in it.
                nodeMap.set(((BusRequest) resetIt.next()).getNode(), null);
                if (flag) {
                    break;
                }
                if (!flag) {
                    continue;
                }
            }
            // The provider is removed only after its entries are cleared; the map saved on entry
            // is set back just below.
            graph.removeDataProvider(PortConstraintList.PORT_KEY);
            break;
        }
        // Restores the PORT_KEY map seen on entry, if there was one.
        if (portKeyMap != null) {
            graph.setDataMap(PortConstraintList.PORT_KEY, portKeyMap);
        }
        // Clamping reads the final routed paths, and createBusNodes then rewires those same edges
        // to dummies, so this order is needed.
        clampBends(graph, requests);
        // Returns the dummies at edge ends; the request nodes themselves stay in the graph.
        return createBusNodes(graph, requests);
    }

    /**
     * Creates a trial edge from each request node to every bus end node, lays them out, and sorts
     * each bus path by edge cost. Request nodes that are main source of fewer than minCount buses
     * are deleted one at a time, their buses handed their recorded route. Then buses whose main
     * edges end on the same snapped point are separated, tail edges removed, and requests left
     * without outgoing edges dropped from the graph, busByEdge and the list.
     */
    private void assignBackbone(BusSupport.Context context, List requests) {
        boolean flag = OrthogonalEdgeRouter.flag;
        // With no requests nothing is created and the BUS_KEY map stays untouched.
        if (requests.size() == 0) {
            return;
        }
        GraphLayoutBase graph = context.getLayoutGraph();
        // The caller's BUS_KEY map is replaced by the order map below for the layout runs and
        // restored afterwards.
        DataMap2 saved = graph.getDataMap(PortConstraints.BUS_KEY);
        EdgeMap order = graph.createEdgeMap();
        graph.setDataMap(PortConstraints.BUS_KEY, order);
        NodeMap nodeOrder = graph.createNodeMap();
        EdgeMap edgeState = graph.createEdgeMap();
        EdgeMap backbone = graph.createEdgeMap();
        EdgeList backboneEdges = new EdgeList();
        NodeList mainNodes = new NodeList();
        int i = 0;
        Iterator requestIt = requests.iterator();
        Collection collection;
        while (true) {
            if (requestIt.hasNext()) {
                Node node = ((BusRequest) requestIt.next()).getNode();
                // Earlier requests get higher ranks: with 3 requests the first node gets 3 and the
                // last 1. Ranks break cost ties in favour of earlier requests and order nodes with
                // equal bus counts during pruning.
                nodeOrder.setInt(node, requests.size() - i);
                collection = mainNodes;
                if (flag) {
                    break;
                }
                mainNodes.add(node);
                i++;
                if (!flag) {
                    continue;
                }
            }
            // Buses are walked only after mainNodes is complete, so every bus gets an edge from
            // every request node.
            collection = context.getBuses();
            break;
        }
        // connect every request node with the end node of every bus
        Iterator busIt = collection.iterator();
        busLoop:
        while (true) {
            if (busIt.hasNext()) {
                BusSupport.Bus bus = (BusSupport.Bus) busIt.next();
                NodeCursor nodes1 = mainNodes.cursor();
                do {
                    if (!nodes1.valid()) {
                        continue busLoop;
                    }
                    Node n = nodes1.node();
                    Edge edge = graph.createEdge(n, bus.getEndNode());
                    backboneEdges.add(edge);
                    // Each trial edge remembers its bus and its request's rank; its first route
                    // cell comes from the bus.
                    edgeState.set(edge, new EdgeState(edge, bus, nodeOrder.getInt(n)));
                    backbone.setBool(edge, true);
                    // Stores the bus order per trial edge under BUS_KEY for the layout runs.
                    order.set(edge, bus.getOrder());
                    nodes1.next();
                    if (flag) {
                        break busLoop;
                    }
                } while (!flag);
            }
            // Sets the core router's mode to 2 and drops its own BACKBONE_KEY provider before the
            // graph's backbone map, which marks only the new trial edges, is installed.
            coreRouter.setMode((byte) 2);
            coreRouter.removeDataProvider(BACKBONE_KEY);
            graph.setDataMap(BACKBONE_KEY, backbone);
            break;
        }
        // Each request node is fixed in turn and the full layouter runs once per node, so n
        // requests mean n layout runs; the contour group learns each node after its run and is
        // finished at the end.
        ContourGroup contours = new ContourGroup(graph);
        contours.addAll(mainNodes.cursor());
        NodeCursor nodes1 = mainNodes.cursor();
        while (true) {
            if (nodes1.valid()) {
                Node node = nodes1.node();
                contours.setFixed(node, true);
                layouter.doLayout(graph);
                contours.addNode(node);
                nodes1.next();
                if (flag) {
                    break;
                }
                if (!flag) {
                    continue;
                }
            }
            // After finish, the backbone and order maps are disposed and both providers removed
            // before BUS_KEY is restored.
            contours.finish();
            graph.dispose(backbone);
            graph.dispose(order);
            graph.removeDataProvider(BACKBONE_KEY);
            graph.removeDataProvider(PortConstraints.BUS_KEY);
            break;
        }
        if (saved != null) {
            graph.setDataMap(PortConstraints.BUS_KEY, saved);
        }
        EdgeCursor edges = backboneEdges.edges();
        while (edges.valid()) {
            Edge edge = edges.edge();
            // Costs come from the routed paths after all layout runs, with penalty added for
            // penalized requests since globalize is false.
            EdgeState.setCost((EdgeState) edgeState.get(edge), computeEdgeCost(graph, edge, false));
            edges.next();
            if (flag) {
                break;
            }
        }
        // Sorts by cost ascending; on equal cost the edge of the earlier request, with the higher
        // rank, comes first. Costs 80 and 80 with ranks 3 and 1 put the rank-3 edge first.
        Comparator edgeComparator = new Comparator() {

            public int compare(Object o1, Object o2) {
                EdgeState s1 = (EdgeState) edgeState.get(o1);
                EdgeState s2 = (EdgeState) edgeState.get(o2);
                int cmp = BusSupport.compareDoubles(EdgeState.getCost(s1), EdgeState.getCost(s2));
                if (cmp != 0) {
                    return cmp;
                }
                return ComparisonUtil.compare(EdgeState.getCount(s2), EdgeState.getCount(s1));
            }
        };
        routeLoop:
        for (Iterator routeIt = context.getBuses().iterator(); routeIt.hasNext();) {
            BusSupport.Bus bus = (BusSupport.Bus) routeIt.next();
            // After sorting, each cell of the bus path is stored in the state of its edge, so a
            // later applyRoute can hand that cell back to the bus.
            bus.sortPath(edgeComparator);
            ListCell route = bus.getEdgePath().firstCell();
            while (route != null) {
                EdgeState.setRoute((EdgeState) edgeState.get(route.getEdge()), route);
                route = route.next();
                if (flag) {
                    break routeLoop;
                }
            }
        }

        // For each node that is the source of some bus's main edge, collects the end nodes of
        // those buses; the set size is how many buses the node serves.
        NodeMap nodeBuses = graph.createNodeMap();
        for (Iterator sourceIt = context.getBuses().iterator(); sourceIt.hasNext();) {
            BusSupport.Bus bus = (BusSupport.Bus) sourceIt.next();
            Node node = bus.getMainEdge().getSource();
            Set s = (Set) nodeBuses.get(node);
            if (s == null) {
                s = new HashSet<>();
                nodeBuses.set(node, s);
            }
            s.add(bus.getEndNode());
            if (flag) {
                break;
            }
        }

        // Nodes serving no bus sort first, then by number of served buses ascending, then by rank
        // ascending, so among equals the later request comes first and is pruned first.
        Comparator nodeComparator = new Comparator() {

            public int compare(Object o1, Object o2) {
                Set s1 = (Set) nodeBuses.get(o1);
                Set s2 = (Set) nodeBuses.get(o2);
                int cmp;
                compareSizes: {
                    if (s1 == null && s2 == null) {
                        cmp = 0;
                        if (!OrthogonalEdgeRouter.flag) {
                            break compareSizes;
                        }
                    }
                    if (s1 == null || s2 == null) {
                        return s1 == null ? -1 : 1;
                    }
                    cmp = ComparisonUtil.compare(s1.size(), s2.size());
                    if (OrthogonalEdgeRouter.flag) {
                        return s1 == null ? -1 : 1;
                    }
                }
                if (cmp != 0) {
                    return cmp;
                }
                return ComparisonUtil.compare(nodeOrder.getInt(o1), nodeOrder.getInt(o2));
            }
        };
        mainNodes.sort(nodeComparator);
        pruneLoop:
        while (true) {
            // Pruning restarts after every removal with the list sorted again; it stops when one
            // node is left or the first node serves at least minCount buses. With minCount 2 and
            // counts 0, 1 and 3, the first two nodes are removed in turn.
            int count = mainNodes.size();
            // drop request nodes that serve fewer than minCount buses
            shrinkLoop:
            while (count > 1) {
                Node node = mainNodes.firstNode();
                Set s = (Set) nodeBuses.get(node);
                // A node with no set serves no bus and is removed whenever more than one node
                // remains.
                if (s != null && s.size() >= minCount) {
                    break;
                }
                mainNodes.removeFirst();
                if (s != null) {
                    s.clear();
                }
                // Out-edges are copied first because they are deleted from the graph inside the
                // loop.
                EdgeCursor outEdges = new EdgeList(node.outEdges()).edges();
                while (outEdges.valid()) {
                    Edge edge = outEdges.edge();
                    EdgeState state = (EdgeState) edgeState.get(edge);
                    // Compared before the edge is removed and the bus's route is reapplied.
                    boolean keepMain = edge.equals(EdgeState.getEdge(state).getMainEdge());
                    graph.removeEdge(edge);
                    // Hands the cell recorded for this edge after sorting back to its bus.
                    EdgeState.applyRoute(state);
                    count = keepMain ? 1 : 0;
                    if (flag) {
                        continue shrinkLoop;
                    }
                    if (keepMain) {
                        // The main edge is read again after applyRoute, and the bus's end node is
                        // added to the set of that edge's source, crediting the node now serving
                        // the bus.
                        Node mainSource = EdgeState.getEdge(state).getMainEdge().getSource();
                        Set successors = (Set) nodeBuses.get(mainSource);
                        if (successors == null) {
                            successors = new HashSet<>();
                            nodeBuses.set(mainSource, successors);
                        }
                        successors.add(EdgeState.getEdge(state).getEndNode());
                    }
                    outEdges.next();
                    if (flag) {
                        break;
                    }
                }
                // Sorted again because served counts changed; the continue restarts pruning with
                // the new list size.
                mainNodes.sort(nodeComparator);
                if (!flag) {
                    continue pruneLoop;
                }
                break;
            }
            // resolve buses whose main edges end at the same point
            Map anchors = new HashMap<>();
            Iterator busIt2 = context.getBuses().iterator();
            boolean found = false;
            boolean pending;
            while (true) {
                if (busIt2.hasNext()) {
                    BusSupport.Bus next = (BusSupport.Bus) busIt2.next();
                    // Snapped points are the map keys, so two buses clash when their main edges
                    // end on the same snapped point.
                    Point traceAnchor = BusSupport.snap(graph.getTargetPoint(next.getMainEdge()));
                    found = anchors.containsKey(traceAnchor);
                    if (flag) {
                        pending = true;
                        break;
                    }
                    if (found) {
                        // The earlier owner of the point and this bus are resolved together;
                        // placeCrossings records both in anchors itself, so the put below is
                        // skipped.
                        placeCrossings(graph, new BusSupport.Bus[] {
                            (BusSupport.Bus) anchors.get(traceAnchor), next
                        }, anchors, edgeState);
                        if (!flag) {
                            continue;
                        }
                    }
                    // The first bus to reach a free point claims it.
                    anchors.put(traceAnchor, next);
                    if (!flag) {
                        continue;
                    }
                }
                // The edge states and node maps are not read past this point.
                graph.dispose(edgeState);
                graph.dispose(nodeOrder);
                graph.dispose(nodeBuses);
                busIt2 = context.getBuses().iterator();
                pending = false;
                break;
            }
            while (true) {
                // Each bus in turn gets its anchor and loses all its tail edges; once the buses
                // are exhausted, the request list is scanned.
                if (pending) {
                    removeRequests: {
                        anchorBuses: {
                            if (found) {
                                BusSupport.Bus next = (BusSupport.Bus) busIt2.next();
                                // The anchor is the snapped target of the path's first edge as it
                                // stands after pruning and placeCrossings.
                                next.setAnchor(BusSupport.snap(graph.getTargetPoint(next.getEdgePath().first())));
                                EdgeCursor tails = next.getTailEdges();
                                while (tails.valid()) {
                                    graph.removeEdge(tails.edge());
                                    tails.next();
                                    if (flag) {
                                        break removeRequests;
                                    }
                                    if (flag) {
                                        break anchorBuses;
                                    }
                                }
                                pending = false;
                                continue;
                            }
                        }
                        // Switches the iterator to the request list so removals go through
                        // Iterator.remove.
                        busIt2 = requests.iterator();
                    }
                    // requests without outgoing edges are no longer needed
                    while (busIt2.hasNext()) {
                        BusRequest request = (BusRequest) busIt2.next();
                        if (request.getNode().getOutDegree() != 0) {
                            continue;
                        }
                        busByEdge.remove(request.getNode());
                        graph.removeNode(request.getNode());
                        // Removes the request from the caller's list, so route and later steps
                        // only see requests that kept outgoing edges.
                        busIt2.remove();
                        if (flag) {
                            break;
                        }
                    }
                    return;
                }
                found = busIt2.hasNext();
                pending = true;
            }
        }
    }

    /**
     * A bus counts as settled when fixed or when isSettled holds. If both are unsettled, the one
     * with the smaller edgeSlack is pruned, the second on a tie; if only one is unsettled, that
     * one is pruned; if both are settled, neither is. Both buses are then recorded in anchors.
     */
    private static void placeCrossings(GraphLayoutBase graph, BusSupport.Bus[] a, Map anchors, EdgeMap edgeState) {
        boolean flag = OrthogonalEdgeRouter.flag;
        boolean[] hitAfter = {
            a[0].isFixed() || isSettled(graph, anchors, a[0]), a[1].isFixed() || isSettled(graph, anchors, a[1])
        };
        prune: {
            if (!hitAfter[0] || !hitAfter[1]) {
                if (!hitAfter[0] && !hitAfter[1]) {
                    if (edgeSlack(a[0], edgeState) < edgeSlack(a[1], edgeState)) {
                        pruneOverlap(graph, anchors, a[0]);
                        if (!flag) {
                            break prune;
                        }
                    }
                    pruneOverlap(graph, anchors, a[1]);
                    if (!flag) {
                        break prune;
                    }
                }
                if (!hitAfter[0]) {
                    pruneOverlap(graph, anchors, a[0]);
                    if (flag) {
                        pruneOverlap(graph, anchors, a[1]);
                    }
                } else {
                    pruneOverlap(graph, anchors, a[1]);
                }
            }
        }
        // Recorded under the point each main edge ends on after pruning; if both end on the same
        // point, the second bus replaces the first.
        int i = 0;
        while (i < a.length) {
            BusSupport.Bus bus = a[i];
            Point mainPoint = BusSupport.snap(graph.getTargetPoint(bus.getMainEdge()));
            anchors.put(mainPoint, bus);
            i++;
            if (flag) {
                break;
            }
        }
    }

    /**
     * How much more the second path edge costs than the main edge; main cost 40 and second cost 55
     * give 15. Expects at least two edges in the bus path.
     */
    private static double edgeSlack(BusSupport.Bus bus, EdgeMap edgeState) {
        Edge mainEdge = bus.getMainEdge();
        Edge followEdge = (Edge) bus.getEdgePath().get(1);
        return EdgeState.getCost((EdgeState) edgeState.get(followEdge)) - EdgeState.getCost((EdgeState) edgeState.get(mainEdge));
    }

    /**
     * Walks the bus path from the start and deletes each edge whose snapped target is the main
     * edge's point or an existing anchor, stopping at the first edge that ends on a free point.
     */
    private static void pruneOverlap(GraphLayoutBase graph, Map anchors, BusSupport.Bus bus) {
        boolean flag = OrthogonalEdgeRouter.flag;
        Point mainPoint = BusSupport.snap(graph.getTargetPoint(bus.getMainEdge()));
        Iterator it = bus.getEdgePath().iterator();
        // removes leading path edges that end on an occupied point, keeping the last one
        while (it.hasNext()) {
            Point point = BusSupport.snap(graph.getTargetPoint((Edge) it.next()));
            if (!mainPoint.equals(point) && !anchors.containsKey(point)) {
                break;
            }
            // The last path edge is kept even when its point is taken, so the path keeps at least
            // one edge; the continue then ends the loop.
            if (!it.hasNext()) {
                continue;
            }
            it.remove();
            if (flag) {
                break;
            }
        }
    }

    /**
     * Takes the first candidate edge whose snapped target is neither the main edge's point nor an
     * anchor, inserts it after the first cell of the bus path and claims its point in anchors.
     * Returns false and changes nothing when no candidate qualifies.
     */
    private static boolean attachToNeighbour(GraphLayoutBase graph, Map anchors, BusSupport.Bus bus) {
        Point mainPoint = BusSupport.snap(graph.getTargetPoint(bus.getMainEdge()));
        Edge neighbour = null;
        EdgeCursor candidates = bus.getCandidates();
        while (candidates.valid()) {
            Edge candidate = candidates.edge();
            Point candidatePoint = BusSupport.snap(graph.getTargetPoint(candidate));
            if (!mainPoint.equals(candidatePoint) && !anchors.containsKey(candidatePoint)) {
                neighbour = candidate;
                break;
            }
            candidates.next();
        }
        if (neighbour != null) {
            bus.getEdgePath().insertAfter(neighbour, bus.getEdgePath().firstCell());
            anchors.put(BusSupport.snap(graph.getTargetPoint(neighbour)), bus);
            return true;
        }
        return false;
    }

    /**
     * True when every tail edge ends on the main edge's snapped point or on a point already in
     * active; a bus without tail edges counts as settled.
     */
    private static boolean isSettled(GraphLayoutBase graph, Map active, BusSupport.Bus bus) {
        boolean flag = OrthogonalEdgeRouter.flag;
        EdgeCursor edges = bus.getTailEdges();
        Point source = BusSupport.snap(graph.getTargetPoint(bus.getMainEdge()));
        boolean equal;
        while (edges.valid()) {
            Point target = BusSupport.snap(graph.getTargetPoint(edges.edge()));
            equal = target.equals(source);
            if (flag) {
                return equal;
            }
            if (!equal && !active.containsKey(target)) {
                return false;
            }
            edges.next();
            if (flag) {
                break;
            }
        }
        equal = true;
        return equal;
    }

    /**
     * Joins the requests to each other: every pair gets an edge, all pair edges are routed in one
     * layout run, and only pairs whose helper edges are in the list from SpanningTree.compute stay
     * in the graph. With 3 requests, the pairs (0,1), (0,2) and (1,2) get edges. Fewer than two
     * requests leave the graph unchanged.
     */
    private void connectBuses(GraphLayoutBase graph, Collection requests) {
        boolean flag = OrthogonalEdgeRouter.flag;
        if (requests.size() < 2) {
            return;
        }
        EdgeMap backbone = graph.createEdgeMap();
        // One helper node per request; pathKeys maps each helper edge to the graph edge of the
        // same pair, so the tree is computed without touching the layout graph.
        Graph helper = new Graph();
        Map pathKeys = new HashMap<>();
        BusRequest[] requestArray = new BusRequest[requests.size()];
        requests.toArray(requestArray);
        Node[] nodeArray = new Node[requestArray.length];
        int i = 0;
        while (true) {
            if (i < requestArray.length) {
                nodeArray[i] = helper.createNode();
                if (flag) {
                    break;
                }
                int j = 0;
                while (true) {
                    if (j < i) {
                        Edge backboneEdge = graph.createEdge(requestArray[j].getNode(), requestArray[i].getNode());
                        // When the two request configurations intersect, both end points of the
                        // pair edge are set to the crossing point and the edge is left out of the
                        // backbone map; otherwise it is marked for routing.
                        Point2D crossing = BusSupport.intersect(requestArray[i].getConfig(), requestArray[j].getConfig(), true);
                        if (flag) {
                            break;
                        }
                        if (crossing != null) {
                            Point bend = new Point(crossing.getX(), crossing.getY());
                            graph.setSourcePoint(backboneEdge, bend);
                            graph.setTargetPoint(backboneEdge, bend);
                            if (flag) {
                                backbone.setBool(backboneEdge, true);
                            }
                        } else {
                            backbone.setBool(backboneEdge, true);
                        }
                        pathKeys.put(helper.createEdge(nodeArray[j], nodeArray[i]), backboneEdge);
                        j++;
                        if (!flag) {
                            continue;
                        }
                    }
                    i++;
                    break;
                }
                if (!flag) {
                    continue;
                }
            }
            // Same mode and provider handling as in assignBackbone, here for the pair edges; the
            // map is removed and disposed right after the single layout run.
            coreRouter.setMode((byte) 2);
            coreRouter.removeDataProvider(BACKBONE_KEY);
            graph.setDataMap(BACKBONE_KEY, backbone);
            layouter.doLayout(graph);
            graph.removeDataProvider(BACKBONE_KEY);
            graph.dispose(backbone);
            break;
        }
        EdgeMap cost = helper.createEdgeMap();
        EdgeCursor pathEdges = helper.edges();
        while (pathEdges.valid()) {
            Edge busEdge = pathEdges.edge();
            // Costs without penalty, since globalize is true, so busByEdge is not consulted for
            // pair edges.
            cost.setDouble(busEdge, computeEdgeCost(graph, (Edge) pathKeys.get(busEdge), true));
            pathEdges.next();
            if (flag) {
                break;
            }
        }
        // keep only the connections that belong to the cheapest tree
        EdgeList path = SpanningTree.compute(helper, cost);
        // The mask marks the helper edges in the returned list; graph edges of all other pairs are
        // removed below.
        EdgeMap mask = helper.createEdgeMap();
        BusSupport.apply(mask, path);
        EdgeCursor treeEdges = helper.edges();
        while (treeEdges.valid()) {
            Edge busEdge = treeEdges.edge();
            if (flag) {
                return;
            }
            if (!mask.getBool(busEdge)) {
                graph.removeEdge((Edge) pathKeys.get(busEdge));
            }
            treeEdges.next();
            if (flag) {
                break;
            }
        }
        // Only the helper maps are disposed; the helper graph goes out of scope when the method
        // returns.
        helper.disposeEdgeMap(cost);
        helper.disposeEdgeMap(mask);
    }

    /**
     * For each request, pulls the first segment of outgoing edges and the last segment of incoming
     * edges onto the request's coordinate when the neighbouring bend lies outside the config range
     * along the bus direction. When the bend lies inside the range, the path stays and the port
     * offset across the bus is zeroed instead.
     */
    private void clampBends(GraphLayoutBase layout, Collection requests) {
        boolean flag = OrthogonalEdgeRouter.flag;
        Iterator requestIt = requests.iterator();
        requestLoop:
        while (true) {
            boolean hasNext = requestIt.hasNext();
            while (hasNext) {
                BusRequest request = (BusRequest) requestIt.next();
                double traceCoordinate = request.getCoordinate();
                EdgeCursor edgeCursor = request.getNode().outEdges();
                boolean active = false;
                boolean inEdgePhase;
                while (true) {
                    if (edgeCursor.valid()) {
                        Edge outEdge = edgeCursor.edge();
                        Point[] points = layout.getPath(outEdge).getPoints();
                        active = request.isHorizontal();
                        if (flag) {
                            inEdgePhase = true;
                            break;
                        }
                        sourceEnd: {
                            // A horizontal request at coordinate 100 with x range 0 to 200 and a
                            // first bend at x 250 gets points 0 and 1 moved to y 100, so the first
                            // segment runs along the bus line.
                            if (active && (points[1].x < request.getConfig().getMinX() || points[1].x > request.getConfig().getMaxX())) {
                                points[0] = new Point(points[0].x, traceCoordinate);
                                points[1] = new Point(points[1].x, traceCoordinate);
                                layout.setPath(outEdge, new Path(points));
                                if (!flag) {
                                    break sourceEnd;
                                }
                            }
                            if (!request.isHorizontal() && (points[1].y < request.getConfig().getMinY() || points[1].y > request.getConfig().getMaxY())) {
                                points[0] = new Point(traceCoordinate, points[0].y);
                                points[1] = new Point(traceCoordinate, points[1].y);
                                layout.setPath(outEdge, new Path(points));
                                if (!flag) {
                                    break sourceEnd;
                                }
                            }
                            // Reached only when no clamp happened: a horizontal request keeps the
                            // x offset and zeroes y, a vertical one does the reverse.
                            if (request.isHorizontal()) {
                                Point oldOff = layout.getSourcePortOffset(outEdge);
                                layout.setSourcePortOffset(outEdge, new Point(oldOff.x, 0.0));
                                if (!flag) {
                                    break sourceEnd;
                                }
                            }
                            Point oldOff = layout.getSourcePortOffset(outEdge);
                            layout.setSourcePortOffset(outEdge, new Point(0.0, oldOff.y));
                        }
                        edgeCursor.next();
                        if (!flag) {
                            continue;
                        }
                    }
                    // After the out-edges the cursor switches to in-edges; the loop below
                    // alternates between checking the cursor and handling one edge.
                    edgeCursor = request.getNode().inEdges();
                    inEdgePhase = false;
                    break;
                }
                while (true) {
                    if (inEdgePhase) {
                        // An exhausted in-edge cursor moves on to the next request through the
                        // outer loop.
                        if (!active) {
                            continue requestLoop;
                        }
                        Edge inEdge = edgeCursor.edge();
                        Point[] points = layout.getPath(inEdge).getPoints();
                        // Uses the last point and the one before it, so target ends are clamped
                        // the same way source ends are.
                        int last = points.length - 1;
                        hasNext = request.isHorizontal();
                        if (flag) {
                            break;
                        }
                        targetEnd: {
                            if (hasNext && (points[last - 1].x < request.getConfig().getMinX() || points[last - 1].x > request.getConfig().getMaxX())) {
                                points[last] = new Point(points[last].x, traceCoordinate);
                                points[last - 1] = new Point(points[last - 1].x, traceCoordinate);
                                layout.setPath(inEdge, new Path(points));
                                if (!flag) {
                                    break targetEnd;
                                }
                            }
                            if (!request.isHorizontal() && (points[last - 1].y < request.getConfig().getMinY() || points[last - 1].y > request.getConfig().getMaxY())) {
                                points[last] = new Point(traceCoordinate, points[last].y);
                                points[last - 1] = new Point(traceCoordinate, points[last - 1].y);
                                layout.setPath(inEdge, new Path(points));
                                if (!flag) {
                                    break targetEnd;
                                }
                            }
                            if (request.isHorizontal()) {
                                Point oldOff = layout.getTargetPortOffset(inEdge);
                                layout.setTargetPortOffset(inEdge, new Point(oldOff.x, 0.0));
                                if (!flag) {
                                    break targetEnd;
                                }
                            }
                            Point oldOff = layout.getTargetPortOffset(inEdge);
                            layout.setTargetPortOffset(inEdge, new Point(0.0, oldOff.y));
                        }
                        edgeCursor.next();
                        if (flag) {
                            return;
                        }
                        inEdgePhase = false;
                    } else {
                        // Checks the cursor again after each in-edge; false ends this request.
                        active = edgeCursor.valid();
                        inEdgePhase = true;
                    }
                }
            }
            return;
        }
    }

    /**
     * Each request node with edges gets one dummy node per attached edge, placed at that
     * edge's snapped end point. The two dummies with the lowest and highest distance along the bus
     * are linked by a new edge. Requests without edges are skipped, and request nodes are
     * not removed. Returns all created dummies.
     */
    private NodeList createBusNodes(GraphLayoutBase layout, Collection requests) {
        boolean flag = OrthogonalEdgeRouter.flag;
        NodeList createdNodes = new NodeList();
        Iterator requestIt = requests.iterator();
        requestLoop:
        while (true) {
            boolean hasNext = requestIt.hasNext();
            while (hasNext) {
                BusRequest request = (BusRequest) requestIt.next();
                Node node = request.getNode();
                if (node.degree() == 0) {
                    continue requestLoop;
                }
                // Start at the largest and most negative finite doubles as bounds for finding the
                // lowest and highest distance along the bus.
                Point source = new Point(Double.MAX_VALUE, Double.MAX_VALUE);
                Point target = new Point(-Double.MAX_VALUE, -Double.MAX_VALUE);
                Node sourceNew = null;
                Node targetNew = null;
                // Works on a copy, because changeEdge moves edges off the request node during the
                // loop.
                EdgeCursor edgeCursor = new EdgeList(node.edges()).edges();
                while (true) {
                    if (edgeCursor.valid()) {
                        Edge edge = edgeCursor.edge();
                        Node opposite = edge.opposite(node);
                        hasNext = edge.getSource().equals(node);
                        if (flag) {
                            break;
                        }
                        // The dummy sits at the end that touched the request node: the snapped
                        // source point when the node was the source, else the snapped target
                        // point.
                        Point anchor = hasNext ? BusSupport.snap(layout.getSourcePoint(edge)) : BusSupport.snap(layout.getTargetPoint(edge));
                        Node dummy = layout.createNode();
                        createdNodes.add(dummy);
                        layout.setNodeLocation(dummy, anchor);
                        reconnect: {
                            // The edge keeps its direction; only its request-node end moves to the
                            // dummy, and that end's port offset is reset to zero.
                            if (edge.getSource().equals(node)) {
                                layout.changeEdge(edge, dummy, opposite);
                                layout.setSourcePortOffset(edge, new Point(0.0, 0.0));
                                if (!flag) {
                                    break reconnect;
                                }
                            }
                            layout.changeEdge(edge, opposite, dummy);
                            layout.setTargetPortOffset(edge, new Point(0.0, 0.0));
                        }
                        // Anchors at distances 10, 40 and 25 make the 10 dummy sourceNew and the
                        // 40 dummy targetNew, which are joined below.
                        double low = BusSupport.distance(anchor, request.isHorizontal());
                        if (low < BusSupport.distance(source, request.isHorizontal())) {
                            source = anchor;
                            sourceNew = dummy;
                        }
                        if (low > BusSupport.distance(target, request.isHorizontal())) {
                            target = anchor;
                            targetNew = dummy;
                        }
                        edgeCursor.next();
                        if (!flag) {
                            continue;
                        }
                    }
                    // With a single edge both picks are the same dummy, so no edge is created.
                    if (sourceNew != null && !sourceNew.equals(targetNew)) {
                        layout.createEdge(sourceNew, targetNew);
                        if (flag) {
                            return createdNodes;
                        }
                    }
                    continue requestLoop;
                }
            }
            return createdNodes;
        }
    }

    /**
     * Path length plus spacing per layout point, plus penalty for a penalized request when
     * globalize is false. Length 120, 3 points, spacing 10 and penalty 50 give 200 when penalized
     * and 150 otherwise. With globalize false the edge's source must be a request node in
     * busByEdge.
     */
    private double computeEdgeCost(GraphLayoutBase graph, Edge edge, boolean globalize) {
        double bonus = 0.0D;
        if (!globalize && ((BusRequest) busByEdge.get(edge.getSource())).isPenalized()) {
            bonus = penalty;
        }
        double bendCost = graph.getEdgeLayout(edge).pointCount() * spacing;
        return graph.getPath(edge).getLength() + bendCost + bonus;
    }

    /**
     * Builds four port constraints, one per side, each added with busCount. For a horizontal
     * request EAST and WEST carry plus and minus half the thickness as the first argument; for a
     * vertical one SOUTH and NORTH carry it as the second. Thickness 8 gives 4 and -4.
     */
    static PortConstraintList createBusPath(BusRequest request, int busCount) {
        PortConstraintList path = new PortConstraintList();
        if (request.isHorizontal()) {
            path.add(PortConstraints.create(0.5D * request.getThickness(), 0.0D, PortConstraints.EAST), busCount);
            path.add(PortConstraints.of(PortConstraints.SOUTH), busCount);
            path.add(PortConstraints.create(-0.5D * request.getThickness(), 0.0D, PortConstraints.WEST), busCount);
            path.add(PortConstraints.of(PortConstraints.NORTH), busCount);
            if (!OrthogonalEdgeRouter.flag) {
                return path;
            }
        }
        path.add(PortConstraints.of(PortConstraints.EAST), busCount);
        path.add(PortConstraints.create(0.0D, 0.5D * request.getThickness(), PortConstraints.SOUTH), busCount);
        path.add(PortConstraints.of(PortConstraints.WEST), busCount);
        path.add(PortConstraints.create(0.0D, -0.5D * request.getThickness(), PortConstraints.NORTH), busCount);
        return path;
    }

    /**
     * Follows getNextStage while the stage is a LabelLayouter and returns the first that is an
     * OrthogonalEdgeRouter; returns null once the chain reaches null or a stage that is not a
     * LabelLayouter.
     */
    static OrthogonalEdgeRouter findCoreRouter(LayoutStage stage) {
        boolean flag = OrthogonalEdgeRouter.flag;
        LayoutStage lstage = stage;
        while (lstage instanceof LabelLayouter) {
            if (lstage instanceof OrthogonalEdgeRouter) {
                return (OrthogonalEdgeRouter) lstage;
            }
            lstage = ((LabelLayouter) lstage).getNextStage();
            if (flag) {
                break;
            }
        }
        return null;
    }

    /**
     * Per trial edge: the bus it leads to, its request's rank, the path cell to hand back to the
     * bus, and the routed cost.
     */
    private static class EdgeState {

        /**
         * The route starts as the bus's routeFor result and is replaced by the sorted path cell in
         * assignBackbone.
         */
        private EdgeState(Edge edge, BusSupport.Bus bus, int count1) {
            this.edge = bus;
            count = count1;
            route = bus.routeFor(edge);
        }

        /**
         * Gives the stored cell to the bus through setRoute.
         */
        private void commitRoute() {
            edge.setRoute(route);
        }

        static double setCost(EdgeState e, double c) {
            return e.cost = c;
        }

        static double getCost(EdgeState e) {
            return e.cost;
        }

        static int getCount(EdgeState e) {
            return e.count;
        }

        static ListCell setRoute(EdgeState e, ListCell r) {
            return e.route = r;
        }

        static BusSupport.Bus getEdge(EdgeState e) {
            return e.edge;
        }

        static void applyRoute(EdgeState e) {
            e.commitRoute();
        }

        /**
         * The bus this trial edge leads to.
         */
        private final BusSupport.Bus edge;
        private final int count;
        private ListCell route;
        private double cost;
    }

}
