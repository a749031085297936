package com.velmetia.obf.layout;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.PointList;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.EdgeLayout;

/**
 * Bend position router.
 */
final class EdgeBendRouter {
    /**
     * Inserts dummy vertices on all edges in the graph that span more than one
     * layer.
     *
     * @param graph The graph.
     * @param layers The layer segments
     * @param layout The data model.
     * @param listener The listener for changes of the data model.
     */
    public void routeSpanningEdges(GraphLayoutBase graph, Layer layers,
            LayoutContext layout, EdgeListener listener) {
        Edge[] edges = graph.getEdgeArray();

        for (int i = 0; i < edges.length; ++i) {
            Edge edge = edges[i];
            NodeInfo n1 = layout.getNodeInfo(edge.getSource());
            NodeInfo n2 = layout.getNodeInfo(edge.getTarget());

            // Only edges whose target layer is at least two above the source layer get a chain.
            // Layers 2 and 5 give a difference of 3 and a chain, while adjacent, equal or
            // descending layers leave the edge untouched.
            if ((n2.getLayer() - n1.getLayer()) > 1) {
                // The returned list is not needed here, so no list is collected and the call
                // returns null.
                createDummyChain(graph, edge, layers, layout, listener, false);
            }
        }
    }

    /**
     * Restores the original edges of dummy chains with the points collected
     * along the chains and removes the dummy vertices.
     *
     * @param graph The graph.
     * @param layout The data model.
     */
    public void mergeBendPaths(GraphLayoutBase graph, LayoutContext layout) {
        Node node;
        byte laneIndex = 0;
        {
            NodeCursor nodes = graph.nodes();

            while (nodes.hasNext()) {
                node = nodes.current();

                NodeInfo nd = layout.getNodeInfo(node);
                laneIndex = nd.getType();

                // Type 1 marks dummy nodes. A chain is rebuilt only from a dummy whose anchor
                // graph.isDummy rejects.
                if ((laneIndex == 1) && !graph.contains(nd.getAnchor())) {
                    // move to the first dummy node of the chain
                    Node start = node.getIncoming().getSource();

                    // Follows the single incoming edge backwards while the source is still a
                    // dummy, so node ends at the first dummy of the chain.
                    while (layout.getNodeInfo(start).getType() == 1) {
                        node = start;
                        start = node.getIncoming().getSource();
                    }

                    graph.reinsertEdge(nd.getAnchor());

                    // collect the points along the dummy chain
                    Edge add = node.getIncoming();
                    PointList pointsOnPath = new PointList();
                    boolean hasSamePos;
                    Point toPoint;

                    // Each chain edge contributes its source point, then its bends, then its
                    // target point, skipping the target point when it coincides with the source
                    // point.
                    while (layout.getNodeInfo(add.getTarget()).getType() == 1) {
                        Point fromPoint = graph.getSourcePoint(add);
                        pointsOnPath.add(fromPoint);
                        pointsOnPath.addAll(graph.getEdgePointList(add));

                        toPoint = graph.getTargetPoint(add);
                        hasSamePos = toPoint.equals(fromPoint);

                        if (!hasSamePos) {
                            pointsOnPath.add(toPoint);
                        }

                        add = add.getTarget().getOutgoing();
                    }

                    // The last chain edge ends at a node that is not a dummy, so the loop stops
                    // before it and it is handled here with the same rule.
                    Point fromPoint = graph.getSourcePoint(add);
                    pointsOnPath.add(fromPoint);
                    pointsOnPath.addAll(graph.getEdgePointList(add));

                    toPoint = graph.getTargetPoint(add);
                    hasSamePos = toPoint.equals(fromPoint);

                    if (!hasSamePos) {
                        pointsOnPath.add(toPoint);
                    }

                    graph.setEdgePath(nd.getAnchor(), pointsOnPath);
                }

                nodes.next();
            }

            // remove all dummy nodes
            nodes = graph.nodes();

            // Dummies are removed only in this second pass, because the first pass still walks
            // chain edges and reads their points while later nodes are visited.
            while (nodes.hasNext()) {
                laneIndex = layout.getNodeInfo(nodes.current()).getType();

                if (laneIndex == 1) {
                    graph.removeNode(nodes.current());
                }

                nodes.next();
            }
        }
    }

    /**
     * Replaces a dummy node with bend points registered with the edges connected to the dummy node.
     *
     * @param graph The graph.
     * @param layers The layer segments
     * @param node The dummy node.
     * @param layout The data model.
     * @param listener The listener for changes of the data model.
     */
    public void collapseBendPath(GraphLayoutBase graph, Layer layers, Node node,
            LayoutContext layout, EdgeListener listener) {
        Edge inEdge = node.getIncoming();
        Edge outEdge = node.getOutgoing();

        EdgeLayout ppIn = graph.edgePath(inEdge);
        EdgeLayout ppOut = graph.edgePath(outEdge);

        // add the points at the dummy node, then the bends of the outgoing edge
        Point test = graph.getTargetPoint(inEdge);
        // Point order is the target point of inEdge, the source point of outEdge unless equal to
        // it, every point of outEdge, then outEdge's last point.
        ppIn.addPoint(test.x, test.y);

        Point targetPoint = graph.getSourcePoint(outEdge);

        if ((targetPoint.x != test.x) || (targetPoint.y != test.y)) {
            ppIn.addPoint(targetPoint.x, targetPoint.y);
        }

        for (int i = 0; i < ppOut.pointCount(); i++) {
            test = ppOut.getPoint(i);
            ppIn.addPoint(test.x, test.y);
        }

        ppIn.setTargetPoint(ppOut.getLastPoint());

        // inEdge is kept and re-targeted so it carries the merged points. outEdge and the node are
        // removed only after that.
        graph.reconnect(inEdge, inEdge.getSource(), outEdge.getTarget());
        graph.deleteEdge(outEdge);
        graph.removeNode(node);
    }

    /**
     * Replaces an edge by a sequence of dummy nodes and connecting edges.
     *
     * @param graph The graph.
     * @param edge The edge.
     * @param layers The layers.
     * @param layout The data model.
     * @param listener The listener for changes of the data model.
     * @param assignAnchor Whether the created edges are collected and returned.
     * @return The newly created dummy edges, or <code>null</code>.
     */
    public EdgeList createDummyChain(GraphLayoutBase graph, Edge edge, Layer layers,
            LayoutContext layout, EdgeListener listener, boolean assignAnchor) {
        NodeInfo n1 = layout.getNodeInfo(edge.getSource());
        NodeInfo n2 = layout.getNodeInfo(edge.getTarget());
        Element ed = layout.getElement(edge);

        // Returns null without changing the graph when the edge spans at most one layer, for
        // example layers 3 and 4.
        if (n1.getLayer() + 1 >= n2.getLayer()) {
            return null;
        }

        EdgeList dummyEdges = null;

        if (assignAnchor) {
            dummyEdges = new EdgeList();
        }

        AttributeMap dpAssignTarget = graph.getAttributeMap(
                "com.yworks.yfiles.bpmn.layout.BpmnLayouter.ASSIGN_DUMMIES_TO_SOURCE_LANE");

        Node source = edge.getSource();

        // One dummy per intermediate layer. Source layer 2 and target layer 5 give dummies in
        // layers 3 and 4, joined by three edges.
        for (int i = n1.getLayer() + 1; i < n2.getLayer(); ++i) {
            Node dummy;

            // When the attribute map exists, each dummy gets a slot. appliesTo picks the
            // source-side slot (n1, or n2 if the edge is reversed), and otherwise the target side
            // is used.
            if (dpAssignTarget != null) {
                if (dpAssignTarget.getBool(edge)) {
                    dummy = listener.createDummyNodeAt(
                            layers.get(i),
                            edge, ed.isReversed() ? n2.getSlot() : n1.getSlot());
                } else {
                    dummy = listener.createDummyNodeAt(
                            layers.get(i),
                            edge, ed.isReversed() ? n1.getSlot() : n2.getSlot());
                }
            } else {
                dummy = listener.createDummyNode(layers.get(i), edge);
            }

            // The fourth argument is true only for the first edge, whose source is still the
            // original source.
            Edge dummyEdge = listener.createDummyEdge(
                    source, dummy, edge, source == edge.getSource(), false);

            if (dummyEdges != null) {
                dummyEdges.add(dummyEdge);
            }

            source = dummy;
        }

        // The closing edge reaches the original target and is the only one created with the last
        // flag true.
        Edge lastEdge = listener.createDummyEdge(
                source, edge.getTarget(), edge, false, true);

        if (dummyEdges != null) {
            dummyEdges.add(lastEdge);
        }

        // The original edge is removed only when graph.isDummy reports it.
        if (graph.contains(edge)) {
            graph.removeEdge(edge);
        }

        // Null whenever assignAnchor is false.
        return dummyEdges;
    }
}
