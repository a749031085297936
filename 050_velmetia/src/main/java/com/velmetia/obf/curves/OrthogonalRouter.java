/*
 * Places the ends of edges along the four sides of each node. First it replaces each same-layer
 * edge with a temporary stick node wired in through the PortAssigner, and records a layer and
 * order for every node; stick nodes get negative values. It then builds comparators over per-edge
 * side and order arrays. For each node of an accepted type, in layer order, it sorts the incoming
 * and then the outgoing edges, settles any open sides with sortSegment and assignPorts, files the
 * edges into the node's Tracks segments, and spaces the ports on each side with computeGap and
 * evenGap. Finally it copies the ports found on the stick edges back onto each original edge and
 * deletes the stick nodes; setPreprocessor and setConstraints must be called before route.
 */
package com.velmetia.obf.curves;

import com.velmetia.obf.graph.Chain;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.Direction;
import com.velmetia.obf.layout.Element;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayerItem;
import com.velmetia.obf.layout.LayoutContext;
import com.velmetia.obf.layout.NodeInfo;
import java.util.Arrays;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only its two collaborators and a spacing ratio; every other piece of state in a route call
 * lives in local arrays.
 */
public class OrthogonalRouter implements LayoutAlgorithm {
    /**
     * Must be set before route, which calls prepare on it first with no null check.
     */
    private Preprocessor preprocessor;
    /**
     * Asked per node in route; when it has a route for the node, those tracks are laid out ahead
     * of the node's own segments on each side.
     */
    private EdgeRouter constraints;
    /**
     * Default ratio of end gap to port distance, used by spacingFor when a node has no gap
     * function; 0.5 makes the end gap half the distance between ports.
     */
    private double spacing = 0.5;

    void setPreprocessor(Preprocessor preprocessor) {
        this.preprocessor = preprocessor;
    }

    void setConstraints(EdgeRouter constraints) {
        this.constraints = constraints;
    }

    public void route(
        GraphLayoutBase layout, Layer layers, LayoutContext attributes, PortAssigner portAssigner) {
        preprocessor.prepare();

        List<Node> selfLoops = new ArrayList<>(64);
        // Sum of same-layer edge counts over all nodes; sizing with degree / 2 takes each such
        // edge to be counted once at each end, giving one stick node per edge.
        int degree = 0;
        NodeCursor nodeIterator = layout.nodes();

        while (nodeIterator.ok()) {
            degree += attributes.getNodeInfo(nodeIterator.currentNode()).sameLayerEdgeCount();
            nodeIterator.next();
        }

        int nodeCount = layout.nodeCount();
        // Indexed by node index; stick nodes are expected to get indices from oldNodeCount upward,
        // which the selfLoopEdges lookup by stickNode.index() - oldNodeCount relies on.
        int[] nodeLayerArray = new int[nodeCount + degree / 2];
        int[] orderArray = new int[nodeCount + degree / 2];
        int oldNodeCount = nodeCount;
        Edge[] selfLoopEdges = new Edge[degree / 2];
        // Grows to the largest in- or out-degree seen, never below 2, and sizes the incident
        // buffer that is reused for every node.
        int portsPerNode = 2;
        for (int layerIndex = 0; layerIndex < layers.size(); ++layerIndex) {
            LayerItem layer = layers.get(layerIndex);
            int orderInLayer = 0;
            ListCell cell = layer.getPoints().firstCell();
            while (cell != null) {
                Node node = (Node) cell.getInfo();
                nodeLayerArray[node.index()] = layerIndex;
                orderArray[node.index()] = orderInLayer;
                NodeInfo attrs = attributes.getNodeInfo(node);
                int selfCount = attrs.sameLayerEdgeCount();
                if (selfCount > 0) {
                    for (ChainLink edgeCell = attrs.sameLayerEdges(); edgeCell != null; edgeCell = edgeCell.succ()) {
                        Edge edge = (Edge) edgeCell.getInfo();
                        // Only the source end makes a stick node, so an edge listed at both of its
                        // ends still gets just one.
                        if (edge.source() == node) {
                            Node stickNode = layout.createNode();
                            Element eAttrs = attributes.getElement(edge);
                            selfLoops.add(stickNode);
                            // The two connect calls get the stick node first in one branch and
                            // second in the other; the restore loop at the end tells the cases
                            // apart by whether the stick node has out-edges.
                            if (eAttrs.isReversed()) {
                                portAssigner.connectMirrored(stickNode, node, edge, false, true);
                                portAssigner.connect(stickNode, edge.target(), edge, false, true);
                                portsPerNode = Math.max(portsPerNode, edge.target().inDegree());
                                portsPerNode = Math.max(2, portsPerNode);
                            } else {
                                portAssigner.connect(node, stickNode, edge, true, false);
                                portAssigner.connectMirrored(edge.target(), stickNode, edge, true, false);
                                portsPerNode = Math.max(portsPerNode, edge.target().outDegree());
                                portsPerNode = Math.max(2, portsPerNode);
                            }
                            // stick nodes carry their layer encoded as a negative number
                            nodeLayerArray[stickNode.index()] = -(layerIndex + 1);
                            // For a stick node in layer 2 the layer entry is -3 and the order is
                            // -1, so neither can clash with the non-negative values of real nodes.
                            orderArray[stickNode.index()] = -1;
                            // With 10 real nodes, the first stick node (index 10) uses slot 0.
                            selfLoopEdges[stickNode.index() - oldNodeCount] = edge;
                        }
                    }
                }
                // Read after the stick edges are attached, so this node's counts include them.
                portsPerNode = Math.max(portsPerNode, Math.max(node.inDegree(), node.outDegree()));
                cell = cell.succ();
                ++orderInLayer;
            }
        }

        // Per-edge arrays, sized after the stick edges exist. originalSide and originalOrder take
        // the start-end side (-1, 0 or 1) and 1-based position written for out-edges below;
        // leftRight and leftRightOrder take the same for the target end. An order of 0 counts as
        // unplaced in sortSegment.
        byte[] originalSide = new byte[layout.edgeCount()];
        byte[] leftRight = new byte[layout.edgeCount()];
        int[] originalOrder = new int[layout.edgeCount()];
        int[] leftRightOrder = new int[layout.edgeCount()];

        PortOrder incomingOrder =
            PortOrder.forLayers(
                layout,
                layers,
                attributes,
                nodeLayerArray,
                orderArray,
                originalSide,
                originalOrder,
                leftRight,
                leftRightOrder,
                (byte) 1,
                (byte) 0);
        Comparator<Edge> incomingNorth = incomingOrder.sideComparator(true);
        Comparator<Edge> incomingSouth = incomingOrder.sideComparator(false);
        Comparator<Edge> incomingEast = incomingOrder.orderComparator(true);
        Comparator<Edge> incomingWest = incomingOrder.orderComparator(false);
        PortOrder outgoingOrder =
            PortOrder.forArrays(
                nodeLayerArray,
                orderArray,
                originalSide,
                originalOrder,
                leftRight,
                leftRightOrder,
                (byte) 3,
                (byte) 3);
        Comparator<Edge> outgoingEast = outgoingOrder.orderComparator(true);
        Comparator<Edge> outgoingWest = outgoingOrder.orderComparator(false);

        // Shared buffer for one node's in- or out-edges; only the first count entries are valid
        // each time.
        Edge[] incident = new Edge[portsPerNode];
        // edges holds the current node's edges in working order; freeList keeps cells dropped from
        // it, so later nodes reuse them instead of allocating new ones.
        Chain edges = new Chain();
        Chain freeList = new Chain();
        for (int layerIndex = 0; layerIndex < layers.size(); ++layerIndex) {
            LayerItem layer = layers.get(layerIndex);
            for (ListCell cell = layer.getPoints().firstCell(); cell != null; cell = cell.succ()) {
                Node node = (Node) cell.getInfo();
                Tracks er = null;
                // Fetched before the type check, so it is also asked for nodes that are then
                // skipped.
                if (constraints.hasRoute(node)) {
                    er = constraints.getRoute(layout, node);
                }
                byte type = attributes.getNodeInfo(node).getType();
                // For nodes of any other type, none of their edge ends are touched by this loop.
                if ((type != 0) && (type != 12) && (type != 13)) {
                    continue;
                }
                // In-edges are filed into track A of side 0, track B of side 1 and track C of side
                // 3; out-edges further down use A of side 2, C of side 1 and B of side 3.
                Tracks area = new Tracks(layout.getNodeLayout(node));
                Segment eastId = area.getTrackA(0);
                Segment southId = area.getTrackB(1);
                Segment myWest = area.getTrackC(3);
                int count = 0;
                for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
                    incident[(count++)] = e;
                }
                if (count > 0) {
                    // Arrays.sort on objects is stable, so the second sort is the primary key and
                    // incomingSouth only breaks its ties.
                    Arrays.sort(incident, 0, count, incomingSouth);
                    Arrays.sort(incident, 0, count, incomingWest);
                    // reuse the cells of the chain, taking more from the free list when needed
                    ListCell e = edges.firstCell();
                    int i = 0;
                    while (i < count) {
                        if (e == null) {
                            if (freeList.isEmpty()) {
                                e = edges.addLast(null);
                            } else {
                                e = freeList.firstCell();
                                freeList.removeCell(e);
                                edges.append(e);
                            }
                        }
                        e.setInfo(incident[(i++)]);
                        e = e.succ();
                    }
                    // park the cells that are left over
                    while (e != null) {
                        ListCell next = e.succ();
                        edges.removeCell(e);
                        freeList.append(e);
                        e = next;
                    }
                    // Both helpers read the target-end side and order entries of these edges as
                    // they stand before the loop below writes them for this node.
                    sortSegment(edges, outgoingEast, leftRight, leftRightOrder);
                    assignPorts(portAssigner, edges, outgoingEast, leftRight, leftRightOrder, false);

                    e = edges.firstCell();
                    int ordinal = 0;
                    while (e != null) {
                        Edge edge = (Edge) e.getInfo();
                        Direction flag = attributes.getElement(edge).getEnd();
                        // A null, any or north end goes to track A; a strong flag keeps the edge
                        // out of the track but still records side 0. An end matching none of the
                        // branches gets an ordinal but keeps its old side entry.
                        if ((flag == null) || ((flag.isAny()) || (flag.isNorth()))) {
                            if ((flag == null) || (!flag.isStrong())) {
                                eastId.append(edge);
                            }
                            leftRight[edge.index()] = 0;
                        } else if (flag.isEast()) {
                            if (!flag.isStrong()) {
                                southId.append(edge);
                            }
                            leftRight[edge.index()] = 1;
                        } else if (flag.isWest()) {
                            if (!flag.isStrong()) {
                                // West ends are prepended, so within that track they appear in
                                // reverse chain order.
                                myWest.prepend(edge);
                            }
                            leftRight[edge.index()] = -1;
                        }
                        // Ordinals start at 1, leaving 0 to mean an unordered edge in sortSegment.
                        leftRightOrder[edge.index()] = (++ordinal);
                        e = e.succ();
                    }
                }

                eastId = area.getTrackA(2);
                southId = area.getTrackC(1);
                myWest = area.getTrackB(3);
                count = 0;

                for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    incident[(count++)] = e;
                }
                if (count > 0) {
                    // As above, incomingEast is the primary key and incomingNorth the tie-breaker.
                    Arrays.sort(incident, 0, count, incomingNorth);
                    Arrays.sort(incident, 0, count, incomingEast);
                    // reuse the cells of the chain, taking more from the free list when needed
                    ListCell e = edges.firstCell();
                    int i = 0;
                    while (i < count) {
                        if (e == null) {
                            if (freeList.isEmpty()) {
                                e = edges.addLast(null);
                            } else {
                                e = freeList.firstCell();
                                freeList.removeCell(e);
                                edges.append(e);
                            }
                        }
                        e.setInfo(incident[(i++)]);
                        e = e.succ();
                    }
                    // park the cells that are left over
                    while (e != null) {
                        ListCell next = e.succ();
                        edges.removeCell(e);
                        freeList.append(e);
                        e = next;
                    }
                    // Out-edges use the start-end arrays and pass true, the same value the
                    // self-loop restore uses when setting a start flag.
                    sortSegment(edges, outgoingWest, originalSide, originalOrder);
                    assignPorts(portAssigner, edges, outgoingWest, originalSide, originalOrder, true);

                    e = edges.firstCell();
                    int ordinal = 0;
                    while (e != null) {
                        Edge edge = (Edge) e.getInfo();
                        Direction flag = attributes.getElement(edge).getStart();
                        // Start ends that are null, any or south are prepended to track A of side
                        // 2, which reverses the chain order there.
                        if ((flag == null) || ((flag.isAny()) || (flag.isSouth()))) {
                            if ((flag == null) || (!flag.isStrong())) {
                                eastId.prepend(edge);
                            }
                            originalSide[edge.index()] = 0;
                        } else if (flag.isEast()) {
                            if (!flag.isStrong()) {
                                southId.append(edge);
                            }
                            originalSide[edge.index()] = 1;
                        } else if (flag.isWest()) {
                            if (!flag.isStrong()) {
                                myWest.prepend(edge);
                            }
                            originalSide[edge.index()] = -1;
                        }
                        originalOrder[edge.index()] = (++ordinal);
                        e = e.succ();
                    }
                }

                // For side i, the constraint tracks sCon then fCon, then sSeg and fSeg follow one
                // another from splitGap, while eCon and eSeg form a second run from the same
                // offset.
                for (int i = 0; i < 4; ++i) {
                    Segment sSeg = area.getTrackB(i);
                    Segment fSeg = area.getTrackA(i);
                    Segment eSeg = area.getTrackC(i);
                    double length = area.getSideLength(i);

                    // Ports of the constraint tracks are counted too, so both kinds share one
                    // spacing.
                    int numPorts = sSeg.portCount() + fSeg.portCount() + eSeg.portCount();
                    Segment sCon = null;
                    Segment fCon = null;
                    Segment eCon = null;
                    if (er != null) {
                        sCon = er.getTrackB(i);
                        fCon = er.getTrackA(i);
                        eCon = er.getTrackC(i);
                        numPorts += sCon.portCount() + fCon.portCount() + eCon.portCount();
                    }
                    if (numPorts > 0) {
                        double splitGap = computeGap(layout, attributes, node, i, length, numPorts);
                        // Worked case: length 60, 4 ports and ratio 0.5 give splitGap 7.5 and dist
                        // 15, putting ports at 7.5, 22.5, 37.5 and 52.5.
                        double dist = evenGap(layout, attributes, node, i, length, numPorts, splitGap);
                        sSeg.setPortDistance(dist);
                        fSeg.setPortDistance(dist);
                        eSeg.setPortDistance(dist);
                        if (er != null) {
                            sCon.setPortDistance(dist);
                            sCon.setStartOffset(splitGap);
                            fCon.setPortDistance(dist);
                            // Each start offset is the end offset of the previous segment, so
                            // these calls must stay in this order.
                            fCon.setStartOffset(sCon.getEndOffset());
                            sSeg.setStartOffset(fCon.getEndOffset());
                            eCon.setPortDistance(dist);
                            eCon.setStartOffset(splitGap);
                            eSeg.setStartOffset(eCon.getEndOffset());
                        } else {
                            sSeg.setStartOffset(splitGap);
                            eSeg.setStartOffset(splitGap);
                        }
                        distribute(layout, sSeg, node);
                        // fSeg can only be placed after sSeg has been distributed, because its
                        // start is sSeg's end offset.
                        fSeg.setStartOffset(sSeg.getEndOffset());
                        distribute(layout, fSeg, node);
                        distribute(layout, eSeg, node);
                    }
                }
            }
        }

        // Runs after every node's ports are placed, so the stick edges carry their final points
        // and flags.
        for (int i = 0; i < selfLoops.size(); ++i) {
            Node stickNode = selfLoops.get(i);
            Edge original = selfLoopEdges[stickNode.index() - oldNodeCount];
            Edge sticky;
            Edge stick;
            Element oAttrs;
            Element sAttrs;
            // The original edge is unhidden only while its flags and points are set, and hidden
            // again at the end of the iteration.
            layout.unhideEdge(original);
            Element oAttrs0 = attributes.getElement(original);
            // sticky is the first and stick the last incident edge of the stick node; which of
            // them meets the original source decides whether their flags and points map straight
            // or crossed onto the original's start and end.
            if (stickNode.outDegree() > 0) {
                sticky = stickNode.firstOutEdge();
                stick = stickNode.lastOutEdge();
                oAttrs = attributes.getElement(sticky);
                sAttrs = attributes.getElement(stick);
                if (sticky.target() == original.source()) {
                    if (oAttrs.getEnd() != oAttrs0.getStart()) {
                        // setPortFlag returns the updated element; keeping it in oAttrs0 makes the
                        // end check below compare against the new state.
                        oAttrs0 = portAssigner.setPortFlag(original, true, oAttrs.getEnd());
                    }
                    if (sAttrs.getEnd() != oAttrs0.getEnd()) {
                        oAttrs0 = portAssigner.setPortFlag(original, false, sAttrs.getEnd());
                    }
                    // The original takes the points at the far ends of the two stick edges, away
                    // from the stick node.
                    layout.setSourcePoint(original, layout.getTargetPoint(sticky));
                    layout.setTargetPoint(original, layout.getTargetPoint(stick));
                } else {
                    if (sAttrs.getEnd() != oAttrs0.getStart()) {
                        oAttrs0 = portAssigner.setPortFlag(original, true, sAttrs.getEnd());
                    }
                    if (oAttrs.getEnd() != oAttrs0.getEnd()) {
                        oAttrs0 = portAssigner.setPortFlag(original, false, oAttrs.getEnd());
                    }
                    layout.setSourcePoint(original, layout.getTargetPoint(stick));
                    layout.setTargetPoint(original, layout.getTargetPoint(sticky));
                }
            } else {
                sticky = stickNode.firstInEdge();
                stick = stickNode.lastInEdge();
                oAttrs = attributes.getElement(sticky);
                sAttrs = attributes.getElement(stick);
                if (sticky.source() == original.source()) {
                    if (oAttrs.getStart() != oAttrs0.getStart()) {
                        oAttrs0 = portAssigner.setPortFlag(original, true, oAttrs.getStart());
                    }
                    if (sAttrs.getStart() != oAttrs0.getEnd()) {
                        oAttrs0 = portAssigner.setPortFlag(original, false, sAttrs.getStart());
                    }
                    layout.setSourcePoint(original, layout.getSourcePoint(sticky));
                    layout.setTargetPoint(original, layout.getSourcePoint(stick));
                } else {
                    if (sAttrs.getStart() != oAttrs0.getStart()) {
                        oAttrs0 = portAssigner.setPortFlag(original, true, sAttrs.getStart());
                    }
                    if (oAttrs.getStart() != oAttrs0.getEnd()) {
                        oAttrs0 = portAssigner.setPortFlag(original, false, oAttrs.getStart());
                    }
                    layout.setSourcePoint(original, layout.getSourcePoint(stick));
                    layout.setTargetPoint(original, layout.getSourcePoint(sticky));
                }
            }
            layout.hideEdge(original);
        }

        // Removal is left to a separate pass, so every selfLoopEdges lookup by stick node index
        // happens while all stick nodes still exist.
        for (int i = 0; i < selfLoops.size(); ++i) {
            layout.removeNode(selfLoops.get(i));
        }
    }

    protected double computeGap(GraphLayoutBase layout, LayoutContext attrs, Node node, int side, double length, int numPorts) {
        // With one port or none the port is centred, so the gap is half the side.
        if (numPorts <= 1) {
            return 0.5 * length;
        }
        // The ratio r makes the end gap r times the port distance d; solving 2rd + (numPorts - 1)d
        // = length gives a gap of r * length / (numPorts - 1 + 2r).
        double idealDistance = spacingFor(layout, attrs, node, side, length, numPorts);
        // An infinite ratio centres every port: the gap is half the length and evenGap then
        // returns 0.
        if (idealDistance == Double.POSITIVE_INFINITY) {
            return 0.5 * length;
        }
        return idealDistance * (length / (numPorts - 1 + 2.0 * idealDistance));
    }

    protected double evenGap(GraphLayoutBase layout, LayoutContext attrs, Node node, int side, double length, int numPorts, double gap) {
        if (numPorts <= 1) {
            return 0.0D;
        }
        // Spreads what is left after both end gaps over numPorts - 1 intervals; length 60, gap 7.5
        // and 4 ports give 15.
        return (length - 2.0 * gap) / (numPorts - 1);
    }

    protected double spacingFor(GraphLayoutBase layout, LayoutContext attributes, Node node, int side, double length, int numPorts) {
        // A node's gap function gives a ratio per side index 0 to 3; without one, the shared
        // spacing field applies.
        GapFunction df = attributes.getNodeInfo(node).getGapFunction();
        return df != null ? df.getGapRatio(side) : spacing;
    }

    /**
     * Writes one end point per edge in segment order: the source point when the node is the edge's
     * source, otherwise the target point. The base position is read again for each edge.
     */
    private static final void distribute(GraphLayoutBase layout, Segment wanted, Node node) {
        if (wanted.portCount() > 0) {
            ListCell cell = wanted.getEdges().firstCell();
            while (cell != null) {
                Edge edge = (Edge) cell.getInfo();
                double p0 = wanted.getBasePosition();
                if (edge.source() == node) {
                    layout.setSourcePoint(edge, wanted.nextPoint(p0, 0));
                } else {
                    layout.setTargetPoint(edge, wanted.nextPoint(p0, 0));
                }
                cell = cell.succ();
            }
        }
    }

    /**
     * Maps the single bits 1, 2, 4 and 8 to 0, 2, 1 and 3; any other byte, including combined
     * bits, returns def.
     */
    static final int directionCode(byte side, int def) {
        switch (side) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 4:
                return 1;
            case 8:
                return 3;
        }
        return def;
    }

    /**
     * A null flag yields def, like an unknown side byte.
     */
    static final int directionOf(Direction flag, int def) {
        if (flag == null) {
            return def;
        }
        return directionCode(flag.getSide(), def);
    }

    /**
     * Reorders the chain in place, one side value at a time from -1 to 1, scanning forward. For
     * each value it looks for a run of unordered cells (order 0) followed on the same side by
     * ordered ones, and moves each unordered cell into that ordered run where it causes the fewest
     * inversions under cmp.
     */
    private void sortSegment(Chain edges, Comparator<Edge> cmp, byte[] originalSide, int[] leftRightOrder) {
        if (edges.size() > 1) {
            ListCell here = edges.firstCell();
            for (byte side = -1; side <= 1; side += 1) {
                ListCell first = here;
                while ((first != null) && (originalSide[((Edge) first.getInfo()).index()] < side)) {
                    first = first.succ();
                }
                if (first == null) {
                    break;
                }
                // The side jumps to the first cell's actual value; when no cell has side -1 or 0
                // it goes straight from -1 to 1, and the loop ends after this pass.
                side = originalSide[((Edge) first.getInfo()).index()];
                // An ordered cell first means no unordered run starts here; scanning resumes from
                // it for the next side value.
                if (leftRightOrder[((Edge) first.getInfo()).index()] > 0) {
                    here = first;
                } else {
                    // a run of unordered cells followed by a run of ordered ones on the same side
                    ListCell last = first;
                    int groupSize = 1;
                    ListCell sorted;
                    for (sorted = last.succ();
                        (sorted != null) &&
                            (originalSide[((Edge) sorted.getInfo()).index()] == side) &&
                            (leftRightOrder[((Edge) sorted.getInfo()).index()] == 0);
                        sorted = sorted.succ()) {
                        groupSize++;
                    }
                    // Unordered cells at the very end, or followed by another side, have no
                    // ordered run to merge into.
                    if (sorted == null) {
                        break;
                    }
                    if (originalSide[((Edge) sorted.getInfo()).index()] != side) {
                        here = sorted;
                        continue;
                    }
                    for (here = sorted.succ();
                        (here != null) &&
                            (originalSide[((Edge) here.getInfo()).index()] == side) &&
                            (leftRightOrder[((Edge) here.getInfo()).index()] > 0);
                        here = here.succ()) {
                        ;
                    }
                    // move each unordered cell to the place with the fewest inversions
                    while (groupSize > 0) {
                        int pos;
                        // extreme is the count of greater minus lesser ordered cells passed so
                        // far, which is the extra inversions if the cell goes after them. delta
                        // keeps the minimum and med the cell to insert before, starting at sorted
                        // with score 0. Strict < keeps the earliest tie; for the window 1, 3, 5
                        // and a cell of 4 the scores are -1, -2, -1, so med is 5.
                        int delta = 0;
                        int extreme = 0;
                        ListCell med = sorted;
                        Edge sticky = (Edge) last.getInfo();
                        for (ListCell forward = sorted;
                            forward != here;
                            forward = forward.succ()) {
                            if ((pos = cmp.compare((Edge) forward.getInfo(), sticky)) < 0) {
                                extreme--;
                                if (extreme < delta) {
                                    delta = extreme;
                                    med = forward.succ();
                                }
                            } else if (pos > 0) {
                                extreme++;
                            }
                        }

                        // last advances before the move, so it still points at the next unordered
                        // cell; when med is that cell, the current one is already in place.
                        ListCell next = last;
                        last = last.succ();
                        if (med != last) {
                            edges.removeCell(next);
                            if (med == null) {
                                edges.append(next);
                            } else {
                                edges.insertCellBefore(next, med);
                            }
                        }

                        // The next unordered cell searches only from med onward, so the group
                        // keeps its relative order.
                        sorted = med;
                        groupSize--;
                    }
                }
            }
        }
    }

    /**
     * Gives a side to each leading cell whose desiredSides entry is -2, provided at least one
     * later cell already has a side. Each such cell is taken from the front and inserted among the
     * later cells where it causes the fewest inversions under cmp, and its side follows its new
     * neighbours.
     */
    private void assignPorts(PortAssigner portAssigner, Chain edges, Comparator<Edge> cmp, byte[] desiredSides, int[] desiredIndexes, boolean east) {
        if (edges.size() > 1) {
            ListCell first = edges.firstCell();
            int len = 0;
            // leading cells whose side is still open
            while (first != null) {
                if (desiredSides[((Edge) first.getInfo()).index()] == -2) {
                    len++;
                    first = first.succ();
                } else {
                    break;
                }
            }
            if (len != 0) {
                int listLength = edges.size();
                // When every cell is open there is nothing to place against, and no flags are set.
                if (len != listLength) {
                    ListCell mid = first;
                    first = edges.firstCell();
                    while (len > 0) {
                        ListCell after = mid;
                        int high = 0;
                        int low = 0;
                        Edge median = (Edge) first.getInfo();

                        // Holds the previous cell's side; starting at -1 lets the boundary test
                        // pass at the very start of the scan.
                        byte medianSide = -1;

                        // low is the count of greater minus lesser cells so far and high its
                        // minimum. On a tie the earlier spot wins, unless an equal cell sits where
                        // sides change from non-positive to non-negative; the cell then goes just
                        // before that equal cell.
                        for (ListCell listCell1 = mid; listCell1 != null; listCell1 = listCell1.succ()) {
                            Edge idx = (Edge) listCell1.getInfo();
                            byte nextSide = desiredSides[idx.index()];
                            byte lastSide = medianSide;
                            medianSide = nextSide;
                            int delta = cmp.compare(idx, median);
                            if (delta < 0) {
                                low--;
                                if (low < high) {
                                    high = low;
                                    after = listCell1.succ();
                                }
                            } else if (delta > 0) {
                                low++;
                            } else if ((high == low) && (lastSide <= 0) && (nextSide >= 0)) {
                                after = listCell1;
                            }
                        }

                        ListCell moved = first;
                        first = first.succ();
                        // The side comes from the new neighbours: a positive side before the
                        // insertion point is taken first, then a negative side after it overrides.
                        // Neighbours 1 and -1 give -1; neighbours 0 and 0 give 0.
                        int midSide2 = 0;
                        if (after != first) {
                            edges.removeCell(moved);
                            if (after == null) {
                                // Read after the moved cell is removed, so this is the cell it
                                // will follow.
                                byte lastSide = desiredSides[((Edge) edges.lastCell().getInfo()).index()];
                                if (lastSide > 0) {
                                    midSide2 = lastSide;
                                }
                                edges.append(moved);
                            } else {
                                byte prevSide = after.pred() != null
                                    ? desiredSides[((Edge) after.pred().getInfo()).index()]
                                    : -1;
                                byte nextSide = desiredSides[((Edge) after.getInfo()).index()];
                                edges.insertCellBefore(moved, after);
                                if (prevSide > 0) {
                                    midSide2 = prevSide;
                                }
                                if (nextSide < 0) {
                                    midSide2 = nextSide;
                                }
                            }
                        } else {
                            // When the cell stays put, only the following cell can give it a side,
                            // and only a negative one.
                            byte nextSide = desiredSides[((Edge) after.getInfo()).index()];
                            if (nextSide < 0) {
                                midSide2 = nextSide;
                            }
                        }

                        // Side 0 becomes flag 2 when east is true and 1 otherwise; a negative side
                        // becomes 8 and a positive one 4.
                        portAssigner.setPortFlag(median, east,
                            midSide2 == 0
                                ? Direction.of(east ? (byte) 2 : (byte) 1)
                                : Direction.of(midSide2 < 0 ? (byte) 8 : (byte) 4));

                        // Replaces the -2, so the cell no longer counts as open.
                        desiredSides[median.index()] = (byte) midSide2;
                        // The next open cell is placed only from here onward, which keeps the open
                        // cells in their original order.
                        mid = after;
                        len--;
                    }
                }
            }
        }
    }

    public double getSpacing() {
        return spacing;
    }

    /**
     * Affects later route calls only for nodes without a gap function.
     */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }
}
