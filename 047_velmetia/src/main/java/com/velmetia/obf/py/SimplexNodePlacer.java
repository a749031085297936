/*
 * Computes node coordinates for a layered drawing in two independent calls. assignYCoordinates
 * stacks the layers into bands along the second coordinate and puts each node in its band by a
 * ratio. assignXCoordinates first marks which input edges are released. It then gives aligned,
 * linked and group border nodes shared aux nodes and adds per-layer order, lane, chain, group and
 * border constraints as weighted edges with integer minimum lengths. Edge costs become dummy
 * pairs, and the network goes to TreeSolver.solve once, or twice when mirrored.
 * restoreAnchoredNodes and the edge end helpers then adjust the solved values. currentLayoutData
 * and distanceProvider exist only during assignXCoordinates, and getMinDistance and the
 * comparators depend on them.
 */
package com.velmetia.obf.py;

import com.velmetia.kshortest.TreeSolver;
import com.velmetia.labels.Direction;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayerItem;
import com.velmetia.obf.layout.LayoutConfig;
import com.velmetia.obf.util.ArrayWrappers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places the nodes of a layered graph. assignYCoordinates(GraphLayoutBase, PlacementContext, Layer) sets the second coordinate passed to graph.setCenter
 * layer by layer. assignXCoordinates(GraphLayoutBase, PlacementContext, Layer, NodeDistanceProvider) sets the first coordinate: it builds an auxiliary graph and
 * hands it to TreeSolver.solve. getCenterX(node) and getCenterY(node) are the values this class passes back unchanged for the
 * coordinate it does not set.
 */
public class SimplexNodePlacer implements NodePlacer {
    /**
     * Room per edge end, in graph units, that straightenEdges requires before it moves an end
     * straight. The gap to the last straightened end must exceed 3*(ends waiting since it + 1).
     * The room up to the node's right side must exceed 3*(ends still to come + 1). With two ends
     * waiting, the gap must therefore exceed 9.
     */
    private static final double MIN_END_GAP = 3.0;
    /**
     * Taken from the spacingProvider argument of assignXCoordinates and set back to null at its
     * end. getMinDistance asks it for every neighbour distance and returns 0 while it is null or
     * when it answers with a negative value.
     */
    private NodeDistanceProvider distanceProvider;
    /**
     * The cost of an unreleased edge whose ends both pass isZeroWidthDummy when lanes exist. Without lanes
     * noLaneAnchorWeight applies instead, 20 times as much.
     */
    private int laneAnchorWeight = 800;
    /**
     * That cost without lanes, 400 times defaultEdgeCost.
     */
    private int noLaneAnchorWeight = 16000;
    /**
     * Weight on both edges of each dummy pair that ties a horizontally fixed node's aux node to
     * anchorRoot. These pairs are built only when anchorFixedNodes is set and the first scan of
     * assignXCoordinates found at least one horizontally fixed node.
     */
    private int anchorPullWeight = 32000;
    /**
     * The default edge cost. A middle edge of an odd degree gets 4*defaultEdgeCost more, and an edge from a node
     * passing isZeroWidthDummy gets 1 more.
     */
    private int defaultEdgeCost = 40;
    /**
     * Multiplied by the lane weight getWeight() on the separator chain edges; weight 0.5 gives 8000.
     */
    private int laneSeparatorWeight = 16000;
    /**
     * Conversion from graph units to the solver's integer lengths. createAuxEdge rounds
     * minLength*2520 up. Port and anchor offsets use 2520*x rounded to the nearest unit. Results
     * are divided by 2520 again, or by 5040 when two solutions are added. A distance of 10.0
     * becomes 25200, and 25200 maps back to 10.0.
     */
    private static final int LENGTH_SCALE = 2520;
    /**
     * Placement data of the running assignXCoordinates call. getMinDistance, the target and source
     * position comparators and the cost scaling read it, so these only work while that call runs;
     * it is null before and after.
     */
    private PlacementContext currentLayoutData;
    /**
     * The ratio used without getBandPlacement() info. 0.5 centres the node, 0 puts it at the band's top, and 1
     * at offset + extent - height.
     */
    private double defaultBandRatio = 0.5;
    /**
     * When set, assignXCoordinates solves the aux graph a second time with every constraint
     * mirrored and places nodes at the mean of both solutions. That path jumps straight to the
     * lane update, so respreadEdgeEnds has no effect then.
     */
    private boolean twoWaySolve;
    /**
     * The layer extent used when no node of the layer has getBandPlacement() info.
     */
    private double defaultLayerExtent = 0.0;
    /**
     * Multiplier applied last to the cost of an edge whose two ends lie in different lanes, where
     * both ends have a lane. The product is cast to int, so the default 0.0 drops such costs to 0,
     * and an edge of cost 0 gets no dummy pair at all.
     */
    private double crossLaneFactor = 0.0;
    /**
     * Together with a horizontally fixed node, this enables anchorRoot and the pull towards
     * getCenterX(node).
     */
    private boolean anchorFixedNodes = true;
    /**
     * Read only by assignYCoordinates. When it is set and some node is fixed vertically, the
     * layers holding fixed nodes stay where those nodes are and the free layers are spread around
     * them; otherwise every layer is stacked from offset 0 with no gaps.
     */
    private boolean keepFixedLayers = true;
    /**
     * Lets fixed nodes release nearby linked edges, lets getMinDistance return 0 between two
     * fixed nodes, and enables the correction of fixed nodes after solving.
     */
    private boolean correctFixedNodes = true;
    private long timeLimit = Long.MAX_VALUE;
    /** Values for the mode set with setGroupEdgeMode(int). */
    public static final int GROUP_EDGE_MODE_UNIT = 0;
    public static final int GROUP_EDGE_MODE_DOMINANT = 1;
    /**
     * The mode read by the x placement: GROUP_EDGE_MODE_DOMINANT gives group edges twice the sum of all other weights,
     * and any other value gives them 1.
     */
    private int groupEdgeMode = GROUP_EDGE_MODE_UNIT;
    /**
     * Read while the source-sink edge is built. It chooses the bias 100000000 for that edge
     * instead of 1, which makes the direct edge between the two outer borders far heavier than the
     * per-edge costs of 40 to a few thousand.
     */
    private boolean heavySourceSinkEdge = false;
    /**
     * When set, every input edge is released before the aux nodes are assigned, so no node shares
     * its source's aux node along an edge. Each released cost is also multiplied by the share of
     * all layers that the edge, or its getAnchor() edge, spans.
     */
    private boolean releaseAllEdges = false;
    /**
     * When set, the single-solve path of assignXCoordinates ends by calling straightenEdges for
     * the in side and the out side of every node. Sides with the lowest degree come first.
     */
    private boolean respreadEdgeEnds = false;

    public boolean isHeavySourceSinkEdge() {
        return heavySourceSinkEdge;
    }

    /**
     * Takes effect on the next assignXCoordinates call. Nothing is rebuilt immediately, since the
     * aux graph is created anew in each call.
     */
    public void setHeavySourceSinkEdge(boolean enabled) {
        this.heavySourceSinkEdge = enabled;
    }

    public boolean isRespreadEdgeEnds() {
        return respreadEdgeEnds;
    }

    public void setRespreadEdgeEnds(boolean enabled) {
        this.respreadEdgeEnds = enabled;
    }

    public int getGroupEdgeMode() {
        return groupEdgeMode;
    }

    /**
     * Any int is stored as it is. At solve time the value is compared only with
     * GROUP_EDGE_MODE_DOMINANT.
     */
    public void setGroupEdgeMode(int mode) {
        this.groupEdgeMode = mode;
    }

    public boolean isCorrectFixedNodes() {
        return correctFixedNodes;
    }

    public void setCorrectFixedNodes(boolean enabled) {
        this.correctFixedNodes = enabled;
    }

    boolean isAnchorFixedNodes() {
        return anchorFixedNodes;
    }

    void setAnchorFixedNodes(boolean enabled) {
        this.anchorFixedNodes = enabled;
    }

    public boolean isKeepFixedLayers() {
        return keepFixedLayers;
    }

    public void setKeepFixedLayers(boolean enabled) {
        this.keepFixedLayers = enabled;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * A limit in milliseconds for the whole x placement. TreeSolver.solve gets whatever is left when it is
     * called.
     */
    public void setTimeLimit(long limit) {
        this.timeLimit = limit;
    }

    /**
     * Sets the factor, between 0 and 1, applied to the costs of edges that connect different lanes.
     */
    public void setCrossLaneFactor(double factor) {
        // Two negated comparisons: 0.0 and 1.0 themselves are accepted, and a value outside that
        // range throws before crossLaneFactor changes.
        if (!(factor < 0.0) && !(factor > 1.0)) {
            this.crossLaneFactor = factor;
            return;
        }
        throw new IllegalArgumentException();
    }

    public double getCrossLaneFactor() {
        return crossLaneFactor;
    }

    public void setTwoWaySolve(boolean enabled) {
        this.twoWaySolve = enabled;
    }

    public boolean isTwoWaySolve() {
        return twoWaySolve;
    }

    /**
     * True for a node whose width is zero and whose getNodeData() type is 1. A node with one incoming edge counts
     * as linked when it and its source both pass this check.
     */
    private static boolean isZeroWidthDummy(PlacementContext layoutData, Node node) {
        // The cast of node.getGraph() requires the node to belong to a GraphLayoutBase, or a
        // ClassCastException is thrown. The width test runs first, so getNodeData is read only for
        // nodes of width exactly 0.0, and it must not return null for them.
        return ((GraphLayoutBase) node.getGraph()).getWidth(node) == 0.0 && layoutData.getNodeData(node).getType() == 1;
    }

    /**
     * True for a getNodeData() type 12 or 13. The x placement shares one aux node per getGroup(): type 12 through
     * topGroups, type 13 through bottomGroups.
     */
    private static boolean isGroupBorderNode(PlacementContext layoutData, Node node) {
        byte type = layoutData.getNodeData(node).getType();
        return type == 12 || type == 13;
    }

    /**
     * Flags the incoming edges whose sources lie outside the span reserved for linked
     * anchor nodes.
     */
    private void flagEdgesOutsideLinkedSpans(Layer layers, PlacementContext layoutData, EdgeMap edgeFlags, int[] positions) {
        // guard holds LayoutConfig.state as read on entry. Each branch on it is taken only when it
        // is nonzero. With 0, the loops run as the comments here describe: every layer from 1 on,
        // and every node of each layer in list order.
        int guard = LayoutConfig.state;
        // Starts at layer 1, because the window bound at a layer's last node is
        // layers.get(layerIndex - 1).getPoints().size(), which needs a layer before it. Layer 0 is
        // never scanned, so its incoming edges are never flagged here.
        int layerCount = layers.size();
        int layerIndex = 1;
        layerLoop: while (true) {
            int lhs = layerIndex;
            int rhs = layerCount;
            checkLoop: while (lhs < rhs) {
                // spanStart is the lowest source position still accepted. It starts at -1, so the
                // first window accepts sources from position 0, and then rises to each closed
                // window's spanEnd. rangeStart and rangeCell point at the first node of the
                // current window whose incoming edges are not yet checked.
                int spanStart = -1;
                int rangeStart = 0;
                int position = 0;
                ListCell rangeCell = layers.get(layerIndex).getPoints().firstCell();
                ListCell cell = rangeCell;
                while (cell != null) {
                    Object value = cell.getValue();
                    nodeLoop: while (true) {
                        Node node = (Node) value;
                        Node owner = null;
                        int linked = 0;
                        lhs = node.inDegree();
                        rhs = 1;
                        if (guard != 0) {
                            continue checkLoop;
                        }
                        // A node with exactly one incoming edge, where both it and its source pass
                        // isZeroWidthDummy, closes a window at its source's position.
                        if (lhs == rhs) {
                            owner = node.firstInEdge().source();
                            if (isZeroWidthDummy(layoutData, owner) && isZeroWidthDummy(layoutData, node)) {
                                linked = 1;
                            }
                        }
                        // A window stays open until a linked node or the last node of the layer is
                        // reached. Any other node only advances position, and its incoming edges
                        // are checked together with the rest of the window when the window closes.
                        if (position != layers.get(layerIndex).getPoints().size() - 1 && linked == 0) {
                            break;
                        }
                        // The upper bound of the window is the source position of the linked
                        // node's single source. At the layer's last node without a link, it is the
                        // size of the previous layer, one past that layer's largest position.
                        // Example: window 0..2 closed by a link to source position 4 with
                        // spanStart -1 flags only sources above 4.
                        int spanEnd = linked != 0 ? positions[owner.index()] : layers.get(layerIndex - 1).getPoints().size();
                        spanLoop: while (true) {
                            int low = rangeStart;
                            int high = position;
                            // Walks the window's nodes from rangeStart to position through
                            // rangeCell. The edge loop reuses low and high for its source test, so
                            // continue spanLoop resets them to the window bounds before each
                            // further node.
                            rangeLoop: while (low <= high) {
                                value = ((Node) rangeCell.getValue()).firstInEdge();
                                if (guard != 0) {
                                    continue nodeLoop;
                                }
                                Object edge = value;
                                while (edge != null) {
                                    int sourcePos = positions[((Edge) edge).source().index()];
                                    low = sourcePos;
                                    high = spanStart;
                                    if (guard != 0) {
                                        continue rangeLoop;
                                    }
                                    // Here low < high means sourcePos < spanStart. Both tests are
                                    // strict, so sources exactly at spanStart or spanEnd pass.
                                    // Flags are only ever set to true, so edges flagged earlier
                                    // stay flagged.
                                    if (low < high || sourcePos > spanEnd) {
                                        edgeFlags.setBool(edge, true);
                                    }
                                    edge = ((Edge) edge).nextInEdge();
                                    if (guard != 0) {
                                        break;
                                    }
                                }
                                rangeCell = rangeCell.succ();
                                rangeStart++;
                                if (guard != 0) {
                                    break;
                                }
                                continue spanLoop;
                            }
                            // The next window must begin at or after this window's bound, so an
                            // edge that reaches back before a previous linked source gets flagged.
                            // Example: after a window closes at 4, a source at position 3 in the
                            // next window is flagged, even if it lies below that window's own
                            // bound.
                            spanStart = Math.max(spanStart, spanEnd);
                            break;
                        }
                        break;
                    }
                    position++;
                    cell = cell.succ();
                    if (guard != 0) {
                        break;
                    }
                }
                layerIndex++;
                if (guard != 0) {
                    return;
                }
                continue layerLoop;
            }
            return;
        }
    }

    /**
     * Flags the incoming edges whose sources lie outside the span reserved for port nodes.
     */
    private void flagEdgesOutsidePortSpans(Layer layers, PlacementContext layoutData, EdgeMap edgeFlags, int[] positions) {
        // Uses the same window scan as flagEdgesOutsideLinkedSpans and writes into the same edge
        // map, which already holds earlier flags. Only the test for which node closes a window
        // differs.
        int guard = LayoutConfig.state;
        int layerCount = layers.size();
        int layerIndex = 1;
        layerLoop: while (true) {
            int lhs = layerIndex;
            int rhs = layerCount;
            checkLoop: while (lhs < rhs) {
                int spanStart = -1;
                int rangeStart = 0;
                int position = 0;
                ListCell rangeCell = layers.get(layerIndex).getPoints().firstCell();
                ListCell cell = rangeCell;
                while (cell != null) {
                    Object value = cell.getValue();
                    nodeLoop: while (true) {
                        Node node = (Node) value;
                        layoutData.getNodeData(node);
                        Node owner = null;
                        int linked = 0;
                        lhs = node.inDegree();
                        rhs = 1;
                        if (guard != 0) {
                            continue checkLoop;
                        }
                        if (lhs == rhs) {
                            owner = node.firstInEdge().source();
                            // A window closes at a node with exactly one incoming edge that is
                            // itself of type 12 or 13. Unlike the linked variant, the source's
                            // type and width are not checked. The bound is still the position of
                            // that single source.
                            if (isGroupBorderNode(layoutData, node)) {
                                linked = 1;
                            }
                        }
                        if (position != layers.get(layerIndex).getPoints().size() - 1 && linked == 0) {
                            break;
                        }
                        int spanEnd = linked != 0 ? positions[owner.index()] : layers.get(layerIndex - 1).getPoints().size();
                        spanLoop: while (true) {
                            int low = rangeStart;
                            int high = position;
                            rangeLoop: while (low <= high) {
                                value = ((Node) rangeCell.getValue()).firstInEdge();
                                if (guard != 0) {
                                    continue nodeLoop;
                                }
                                Object edge = value;
                                while (edge != null) {
                                    int sourcePos = positions[((Edge) edge).source().index()];
                                    low = sourcePos;
                                    high = spanStart;
                                    if (guard != 0) {
                                        continue rangeLoop;
                                    }
                                    if (low < high || sourcePos > spanEnd) {
                                        edgeFlags.setBool(edge, true);
                                    }
                                    edge = ((Edge) edge).nextInEdge();
                                    if (guard != 0) {
                                        break;
                                    }
                                }
                                rangeCell = rangeCell.succ();
                                rangeStart++;
                                if (guard != 0) {
                                    break;
                                }
                                continue spanLoop;
                            }
                            spanStart = Math.max(spanStart, spanEnd);
                            break;
                        }
                        break;
                    }
                    position++;
                    cell = cell.succ();
                    if (guard != 0) {
                        break;
                    }
                }
                layerIndex++;
                if (guard != 0) {
                    return;
                }
                continue layerLoop;
            }
            return;
        }
    }

    /**
     * Sets the second coordinates. With keepFixedLayers set, finding a vertically fixed node selects stackLayersAroundFixed,
     * which keeps fixed layers in place; otherwise stackLayers stacks from 0.
     */
    public void assignYCoordinates(GraphLayoutBase graph, PlacementContext layoutData, Layer layers) {
        int guard = LayoutConfig.state;
        if (keepFixedLayers) {
            boolean found = false;
            // The scan stops at the first vertically fixed node. One such node anywhere in the
            // graph is enough to choose stackLayersAroundFixed for all layers.
            NodeCursor nodes = graph.nodes();
            while (true) {
                boolean fixed;
                search: {
                    if (nodes.ok()) {
                        fixed = isFixed(graph, layoutData, nodes.node(), true);
                        if (guard == 0) {
                            if (fixed) {
                                found = true;
                                if (guard == 0) {
                                    fixed = found;
                                    break search;
                                }
                            }
                            nodes.next();
                            if (guard == 0) {
                                continue;
                            }
                            fixed = found;
                        }
                    } else {
                        fixed = found;
                    }
                }
                if (fixed) {
                    stackLayersAroundFixed(layers, graph, layoutData);
                    if (guard == 0) {
                        return;
                    }
                }
                stackLayers(layers, graph, layoutData);
                if (guard != 0) {
                    break;
                }
                return;
            }
        }
        // Reached only when keepFixedLayers is false. Vertical fixing is then ignored: fixed nodes
        // are moved into their bands like all others.
        stackLayers(layers, graph, layoutData);
    }

    /**
     * Stacks the layers one after another.
     */
    private void stackLayers(Layer layers, GraphLayoutBase graph, PlacementContext layoutData) {
        int guard = LayoutConfig.state;
        // Layers follow each other with no gap, unlike stackLayersAroundFixed, which adds 20.0 gaps.
        // Example: extents 30 and 50 give offsets 0 and 30.
        double offset = 0.0;
        // Layers are placed in list order, so layer 0 gets the smallest second coordinate, and
        // each band starts where the previous one ends.
        int layerIndex = 0;
        while (layerIndex < layers.size()) {
            LayerItem layer = layers.get(layerIndex);
            // The extent is the larger of the getBandPlacement()-based extent and the largest height, so an empty
            // layer gets max(defaultLayerExtent, 0.0).
            double extent = Math.max(getLayerExtent(graph, layoutData, layer), getMaxHeight(graph, layer.getPoints()));
            // placeLayer passes getCenterX back unchanged, so the first coordinate set by an
            // earlier x pass survives this call.
            placeLayer(graph, layoutData, layerIndex, layer.getPoints(), extent, offset);
            offset += extent;
            layerIndex++;
            if (guard != 0) {
                break;
            }
        }
    }

    /**
     * Returns the largest height of the given nodes.
     */
    private double getMaxHeight(GraphLayoutBase graph, PointList nodes) {
        int guard = LayoutConfig.state;
        // The maximum starts at 0, so an empty layer, or one whose nodes all have non-positive
        // height, reports 0.
        double maxHeight = 0.0;
        ListCell cell = nodes.firstCell();
        double result;
        while (cell != null) {
            result = Math.max(maxHeight, graph.getHeight((Node) cell.getValue()));
            if (guard != 0) {
                return result;
            }
            maxHeight = result;
            cell = cell.succ();
            if (guard != 0) {
                break;
            }
        }
        result = maxHeight;
        return result;
    }

    /**
     * Sets each node's second coordinate at its ratio within the band offset..offset + extent,
     * keeping getCenterX(node) as the first coordinate.
     */
    private void placeLayer(GraphLayoutBase graph, PlacementContext layoutData, int layerIndex, PointList nodes,
            double extent, double offset) {
        int guard = LayoutConfig.state;
        ListCell cell = nodes.firstCell();
        while (cell != null) {
            Node node = (Node) cell.getValue();
            double height = graph.getHeight((Node) cell.getValue());
            // Worked example: offset 100, extent 40, height 10, ratio 0.5. top = 100 + 0.5*30 = 115,
            // and the centre written is 115 + 5 = 120. Ratio 0 touches the band's top and ratio 1
            // its bottom.
            double top = offset + getBandRatio(graph, layoutData, node, layerIndex, extent) * (extent - height);
            // layerIndex and extent are handed to getBandRatio, which subclasses may override. The
            // version here reads only the node's getBandPlacement(), and ratios outside 0..1 are
            // used as given, so such nodes land partly outside the band.
            graph.setCenter(node, graph.getCenterX(node), top + height * 0.5);
            cell = cell.succ();
            if (guard != 0) {
                break;
            }
        }
    }

    /**
     * Places the nodes of a layer that contains fixed nodes; fixed nodes keep their position.
     */
    private void placeFixedLayer(GraphLayoutBase graph, PlacementContext layoutData, int layerIndex, Node marker,
            PointList nodes, double extent, double offset) {
        int guard = LayoutConfig.state;
        // Until the marker is reached, nodes with height below 1 use the marker's centre y.
        double fallback = graph.getCenterY(marker);
        // fixedCell marks the next vertically fixed node to react to. It starts at marker, the
        // first vertically fixed node of the layer in list order, as recorded by
        // stackLayersAroundFixed.
        ListCell fixedCell = nodes.firstCell();
        while (fixedCell != null && !fixedCell.getValue().equals(marker)) {
            fixedCell = fixedCell.succ();
            if (guard != 0) {
                break;
            }
        }
        Object pending = null;
        ListCell cell = nodes.firstCell();
        while (cell != null) {
            Object value;
            lookup: {
                // When a fixed node is reached, the fallback for the nodes after it becomes the
                // midpoint between its centre y and the next fixed node's centre y, or its own centre y if none
                // follows. Example: centre y 100 and 140 give 120.
                if (cell == fixedCell) {
                    ListCell current = cell;
                    fixedCell = fixedCell.succ();
                    while (fixedCell != null) {
                        value = this;
                        if (guard != 0) {
                            break lookup;
                        }
                        if (((SimplexNodePlacer) value).isFixed(graph, layoutData, (Node) fixedCell.getValue(), true)) {
                            break;
                        }
                        fixedCell = fixedCell.succ();
                        if (guard != 0) {
                            break;
                        }
                    }
                    if (fixedCell == null) {
                        fallback = graph.getCenterY((Node) current.getValue());
                        if (guard != 0) {
                            fallback = 0.5 * (graph.getCenterY((Node) fixedCell.getValue())
                                    + graph.getCenterY((Node) current.getValue()));
                        }
                    } else {
                        fallback = 0.5 * (graph.getCenterY((Node) fixedCell.getValue())
                                + graph.getCenterY((Node) current.getValue()));
                    }
                }
                value = cell.getValue();
            }
            Node node = (Node) value;
            placing: {
                if (isFixed(graph, layoutData, node, true)) {
                    // A fixed node is written back with its own centre x and centre y, so it does not move.
                    graph.setCenter(node, graph.getCenterX(node), graph.getCenterY(node));
                    if (guard == 0) {
                        break placing;
                    }
                }
                double height = graph.getHeight((Node) cell.getValue());
                double ratio = getBandRatio(graph, layoutData, node, layerIndex, extent);
                double top;
                // Nodes with height below 1 follow the fallback instead of the band ratio; larger nodes
                // are placed exactly as without a marker.
                if (height < 1.0) {
                    // top becomes the fallback, so the node's centre ends at fallback + height/2.
                    // For heights below 1 this is less than half a unit past the fallback line.
                    // Example: fallback 120 and height 0 give centre 120.
                    top = fallback;
                    if (guard != 0) {
                        top = offset + ratio * (extent - height);
                    }
                } else {
                    top = offset + ratio * (extent - height);
                }
                graph.setCenter(node, graph.getCenterX(node), top + height * 0.5);
            }
            cell = cell.succ();
            if (guard != 0) {
                break;
            }
        }
    }

    /**
     * Stacks the layers while keeping the layers with fixed nodes at their positions and
     * distributing the remaining layers in between.
     */
    private void stackLayersAroundFixed(Layer layers, GraphLayoutBase graph, PlacementContext layoutData) {
        int guard = LayoutConfig.state;
        // Arrays per layer index. fixedMarkers holds the first vertically fixed node or null,
        // offsets the band's top and extents the band's size. lastPlaced is the index of the
        // latest layer with a marker, -1 before the first one.
        Node[] fixedMarkers = new Node[layers.size()];
        double[] offsets = new double[layers.size()];
        double[] extents = new double[layers.size()];
        int lastPlaced = -1;
        int level = 0;
        while (true) {
            int test = level;
            levelLoop: while (true) {
                int type;
                if (test < layers.size()) {
                    LayerItem layer = layers.get(level);
                    // Starts with the same extent as stackLayers. Below it is replaced for layers
                    // that have fixed nodes, so their band covers those nodes.
                    extents[level] = Math.max(getLayerExtent(graph, layoutData, layer), getMaxHeight(graph, layer.getPoints()));
                    type = layer.getType();
                    if (guard == 0) {
                        levelStep: {
                            // Only layers whose getType() is 0 are searched for fixed nodes. Other
                            // layers never get a marker, are placed as free layers and are always
                            // written by placeLayer.
                            if (type == 0) {
                                double minTop = Double.MAX_VALUE;
                                double maxBottom = -Double.MAX_VALUE;
                                PathCursor nodes = layer.getPoints().nodes();
                                while (nodes.ok()) {
                                    Node node = nodes.node();
                                    test = isFixed(graph, layoutData, node, true) ? 1 : 0;
                                    if (guard != 0) {
                                        continue levelLoop;
                                    }
                                    if (test != 0) {
                                        if (fixedMarkers[level] == null) {
                                            fixedMarkers[level] = node;
                                        }
                                        // minTop and maxBottom span the current boxes of the fixed
                                        // nodes, using getY as the top edge and getY + getHeight
                                        // as the bottom edge.
                                        minTop = Math.min(minTop, graph.getY(node));
                                        maxBottom = Math.max(maxBottom, graph.getY(node) + graph.getHeight(node));
                                    }
                                    nodes.next();
                                    if (guard != 0) {
                                        break;
                                    }
                                }
                                if (fixedMarkers[level] != null) {
                                    // The band must cover every fixed box. A larger normal extent
                                    // is centred on them by splitting the spare room evenly.
                                    // Example: boxes from 100 to 130 with extent 40 give halfGap 5
                                    // and a band 95..135, the same 40 long. With extent 20 the
                                    // band is exactly 100..130.
                                    if (extents[level] > maxBottom - minTop) {
                                        double halfGap = (extents[level] - (maxBottom - minTop)) * 0.5;
                                        minTop -= halfGap;
                                        extents[level] = maxBottom + halfGap - minTop;
                                    } else {
                                        extents[level] = maxBottom - minTop;
                                    }
                                    offsets[level] = minTop;
                                    if (level > 0) {
                                        // precedingExtent sums the extents of the free layers
                                        // strictly between lastPlaced and this layer. These layers
                                        // have to fit into the gap between the two fixed bands.
                                        double precedingExtent = 0.0;
                                        int preceding = level - 1;
                                        while (true) {
                                            if (preceding > lastPlaced) {
                                                precedingExtent += extents[preceding];
                                                preceding--;
                                                if (guard != 0) {
                                                    break;
                                                }
                                                if (guard == 0) {
                                                    continue;
                                                }
                                            }
                                            // Before the first fixed layer, free layers are 20.0
                                            // apart. Between two fixed layers the remaining room
                                            // is split over level - lastPlaced equal gaps.
                                            // Example: fixed layer 0 with band 100..140, fixed
                                            // layer 3 at 300, free layers 1 and 2 of extents 30
                                            // and 50: spacing is (300 - 140 - 80) / 3, about
                                            // 26.67.
                                            double spacing = 20.0;
                                            if (lastPlaced > -1) {
                                                spacing = (offsets[level] - (offsets[lastPlaced] + extents[lastPlaced])
                                                        - precedingExtent) / (level - lastPlaced);
                                            }
                                            // Free layers are set from this layer upwards, each
                                            // ending spacing before the top of the next layer. In
                                            // the example, layer 2 starts at 300 - 50 - 26.67 =
                                            // 223.33 and layer 1 at 223.33 - 30 - 26.67 = 166.67,
                                            // which is 140 + 26.67 after fixed layer 0.
                                            int floatLevel = level - 1;
                                            do {
                                                if (floatLevel <= lastPlaced) {
                                                    break;
                                                }
                                                offsets[floatLevel] = offsets[floatLevel + 1] - extents[floatLevel] - spacing;
                                                floatLevel--;
                                                if (guard != 0) {
                                                    break levelStep;
                                                }
                                            } while (guard == 0);
                                            break;
                                        }
                                    }
                                    lastPlaced = level;
                                }
                            }
                            level++;
                        }
                        if (guard == 0) {
                            break;
                        }
                        type = lastPlaced;
                    }
                } else {
                    type = lastPlaced;
                }
                int current;
                following: {
                    // Layers after the last fixed layer follow with 20.0 gaps. Example: last fixed
                    // band 95..135 puts the next layer at 155, and if that layer has extent 30,
                    // the one after starts at 205.
                    if (type > -1) {
                        current = lastPlaced + 1;
                        do {
                            if (current >= layers.size()) {
                                break;
                            }
                            offsets[current] = offsets[current - 1] + extents[current - 1] + 20.0;
                            current++;
                            if (guard != 0) {
                                break following;
                            }
                        } while (guard == 0);
                    }
                    // After all offsets are known, placement runs from layer 0. Layers with a
                    // marker go through placeFixedLayer, all others through placeLayer, with the
                    // stored extents and offsets.
                    current = 0;
                }
                while (current < layers.size()) {
                    LayerItem layer = layers.get(current);
                    if (fixedMarkers[current] != null) {
                        placeFixedLayer(graph, layoutData, current, fixedMarkers[current], layer.getPoints(), extents[current], offsets[current]);
                        if (guard != 0) {
                            placeLayer(graph, layoutData, current, layer.getPoints(), extents[current], offsets[current]);
                        }
                    } else {
                        placeLayer(graph, layoutData, current, layer.getPoints(), extents[current], offsets[current]);
                    }
                    current++;
                    if (guard != 0) {
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * True for a node with getNodeData() type 0 whose getFixing() type is 4, or 6 when vertical and 5 otherwise, so
     * type 4 fixes both directions. A null node or missing data gives false.
     */
    protected boolean isFixed(GraphLayoutBase graph, PlacementContext layoutData, Node node,
            boolean vertical) {
        if (node == null) {
            return false;
        }
        PlacementNodeInfo data = layoutData.getNodeData(node);
        if (vertical) {
            // getFixing() is dereferenced without a null check, so every type 0 node with data
            // must have a fixing.
            return data != null && data.getType() == 0 && (data.getFixing().getType() == 6 || data.getFixing().getType() == 4);
        }
        return data != null && data.getType() == 0 && (data.getFixing().getType() == 5 || data.getFixing().getType() == 4);
    }

    /**
     * Returns the largest getMinExtent() among nodes with getBandPlacement() info. defaultLayerExtent is used only when no node has
     * info, so a smaller value that is present is not raised to defaultLayerExtent.
     */
    protected double getLayerExtent(GraphLayoutBase graph, PlacementContext layoutData, LayerItem layer) {
        int guard = LayoutConfig.state;
        // Node heights are not consulted here. Callers take the larger of this value and
        // getMaxHeight, so a getMinExtent() below the tallest node has no effect. maxExtent starts
        // at 0, so negative extents give 0 once any info exists.
        double maxExtent = 0.0;
        int found = 0;
        ListCell cell = layer.getPoints().firstCell();
        while (true) {
            if (cell != null) {
                BandPlacement info = layoutData.getNodeData((Node) cell.getValue()).getBandPlacement();
                if (guard != 0) {
                    break;
                }
                if (info != null) {
                    found = 1;
                    maxExtent = Math.max(maxExtent, info.getMinExtent());
                }
                cell = cell.succ();
                if (guard == 0) {
                    continue;
                }
            }
            if (found != 0) {
                return maxExtent;
            }
            break;
        }
        return defaultLayerExtent;
    }

    /**
     * A node's ratio within its layer band: getBandPlacement().getRatio() if present, otherwise defaultBandRatio.
     */
    protected double getBandRatio(GraphLayoutBase graph, PlacementContext layoutData, Node node, int layerIndex,
            double extent) {
        // getNodeData(node) must not be null here. A ratio of 0.25 with extent 40 and height 10
        // puts the top 7.5 below the band's offset.
        BandPlacement info = layoutData.getNodeData(node).getBandPlacement();
        return info != null ? info.getRatio() : defaultBandRatio;
    }

    /**
     * Assigns the x coordinates by solving a network over an auxiliary graph whose
     * lengths are scaled by 2520.
     */
    public void assignXCoordinates(GraphLayoutBase graph, PlacementContext layoutData, Layer layers, NodeDistanceProvider spacingProvider) {
        int guard = LayoutConfig.state;
        // startTime anchors the budget. Each TreeSolver.solve call gets timeLimit minus the
        // milliseconds elapsed since this point.
        long startTime = System.currentTimeMillis();
        this.currentLayoutData = layoutData;
        this.distanceProvider = spacingProvider;
        // positions is each node's index within its layer, and laneIndices is its lane index or
        // -1. Both are indexed by node.index(), so every node index must be below nodeCount().
        int[] positions = new int[graph.nodeCount()];
        int[] laneIndices = new int[graph.nodeCount()];
        int maxLane = -1;
        // hasAnchors becomes 1 when any node is fixed horizontally. It gates the release of edges
        // around layers with fixed nodes and the anchorRoot pull.
        int hasAnchors = 0;
        int layerIndex = 0;
        layerLoop: while (true) {
            int probe = layerIndex;
            scanLoop: while (probe < layers.size()) {
                int position = 0;
                ListCell cell = layers.get(layerIndex).getPoints().firstCell();
                while (cell != null) {
                    Node node = (Node) cell.getValue();
                    probe = isFixed(graph, layoutData, node, false) ? 1 : 0;
                    if (guard != 0) {
                        continue scanLoop;
                    }
                    if (probe != 0) {
                        hasAnchors = 1;
                    }
                    int index = node.index();
                    positions[index] = position++;
                    Lane lane = this.currentLayoutData.getNodeData(node).getLane();
                    if (lane != null) {
                        int laneIndex = lane.getIndex();
                        laneIndices[index] = laneIndex;
                        // maxLane is the highest lane index seen, so laneCount = maxLane + 1
                        // covers lanes 0..maxLane even when some of those indices hold no node.
                        maxLane = Math.max(maxLane, laneIndex);
                        if (guard != 0) {
                            laneIndices[index] = -1;
                        }
                    } else {
                        laneIndices[index] = -1;
                    }
                    cell = cell.succ();
                    if (guard != 0) {
                        break;
                    }
                }
                layerIndex++;
                if (guard == 0) {
                    continue layerLoop;
                }
                break;
            }
            // With group or alignment data present, edges are released by the alignment selection,
            // and the linked-window scan is skipped. Without either, the linked-window scan flags
            // edges. The port-window scan runs in both cases.
            DataProvider groupData = graph.getDataProvider(LayoutKeys.GROUP_KEY);
            DataProvider alignData = graph.getDataProvider("y.layout.hierarchic.incremental.SimlexNodePlacer.NODE_TO_ALIGN_WITH");
            // All flags start false. Only an unreleased edge lets its target share its source's
            // aux node or serve as an alignment link. Released edges keep default costs and are
            // halved in cost scaling.
            EdgeMap releasedEdges = ArrayWrappers.wrap(new boolean[graph.edgeCount()]);
            marking: {
                crossing: {
                    if (groupData != null || alignData != null) {
                        EdgeMap alignedEdges = ArrayWrappers.wrap(new boolean[graph.edgeCount()]);
                        selectAlignedEdges(graph, layers, layoutData, alignedEdges, alignData);
                        EdgeCursor edgeCursor = graph.edges();
                        do {
                            if (!edgeCursor.ok()) {
                                break crossing;
                            }
                            Edge edge = edgeCursor.edge();
                            if (guard != 0) {
                                break marking;
                            }
                            // With alignment or group data, every edge not picked by
                            // selectAlignedEdges is released. Picked edges stay unreleased unless
                            // a later rule, such as the port windows, lanes or release-all, flags
                            // them.
                            releasedEdges.setBool(edge, !alignedEdges.getBool(edge));
                            edgeCursor.next();
                        } while (guard == 0);
                    }
                    // Reached only when there is neither group nor alignment data, because break
                    // crossing skips it otherwise.
                    flagEdgesOutsideLinkedSpans(layers, layoutData, releasedEdges, positions);
                }
                // Runs on both paths. It can only add flags, never clear them.
                flagEdgesOutsidePortSpans(layers, layoutData, releasedEdges, positions);
            }
            // auxGraph is the constraint network. weights and minLengths are its integer edge
            // maps, with lengths in units of 1/2520.
            Graph auxGraph = new Graph();
            EdgeMap weights = auxGraph.createEdgeMap();
            EdgeMap minLengths = auxGraph.createEdgeMap();
            // Indexed by input edge index. It holds the dummy of the edge's cost pair, or null
            // when the edge got none, so the mirrored solve can find both pair edges again.
            Node[] edgeDummies = new Node[graph.edgeCount()];
            // auxNodes maps a node index to its aux node. Several nodes share one when they are
            // aligned, linked or type 12/13 nodes of the same getGroup().
            Node[] auxNodes = new Node[graph.nodeCount()];
            // source and sink bound every layer on both sides. Their direct edge is the one whose
            // weight heavySourceSinkEdge raises.
            Node source = auxGraph.createNode();
            Node sink = auxGraph.createNode();
            Node anchorRoot = null;
            // laneCount is 0 without lanes. laneNodes, laneStart and laneEnd then stay null, and
            // every lane-related constraint below is skipped.
            int laneCount = maxLane + 1;
            double[] laneStart = null;
            double[] laneEnd = null;
            Node[] laneNodes = null;
            int routeFlag;
            lanes: {
                if (laneCount > 0) {
                    // laneNodes are the laneCount - 1 separators: separator k lies between lane k
                    // and lane k + 1, and source and sink bound the outer lanes. laneStart and
                    // laneEnd first hold the largest start and end insets per lane and are later
                    // overwritten with the solved lane borders.
                    laneNodes = new Node[laneCount - 1];
                    laneStart = new double[laneCount];
                    laneEnd = new double[laneCount];
                    double[] laneWeight = new double[laneCount];
                    double[] laneMinWidth = new double[laneCount];
                    int counter = 0;
                    int layerCount = layers.size();
                    while (true) {
                        if (counter < layerCount) {
                            int position = 0;
                            if (guard != 0) {
                                break;
                            }
                            ListCell cell = layers.get(counter).getPoints().firstCell();
                            while (true) {
                                if (cell != null) {
                                    Node node = (Node) cell.getValue();
                                    positions[node.index()] = position++;
                                    Lane lane = this.currentLayoutData.getNodeData(node).getLane();
                                    if (guard != 0) {
                                        break;
                                    }
                                    if (lane != null) {
                                        int laneIndex = lane.getIndex();
                                        // Each lane property is the maximum over all nodes in that
                                        // lane in every layer. The arrays start at 0, so negative
                                        // insets, widths or weights count as 0.
                                        laneStart[laneIndex] = Math.max(laneStart[laneIndex], lane.getStartInset());
                                        laneEnd[laneIndex] = Math.max(laneEnd[laneIndex], lane.getEndInset());
                                        laneMinWidth[laneIndex] = Math.max(laneMinWidth[laneIndex], lane.getMinWidth());
                                        laneWeight[laneIndex] = Math.max(laneWeight[laneIndex], lane.getWeight());
                                    }
                                    cell = cell.succ();
                                    if (guard == 0) {
                                        continue;
                                    }
                                }
                                counter++;
                                break;
                            }
                            if (guard == 0) {
                                continue;
                            }
                        }
                        counter = 0;
                        break;
                    }
                    int laneTest;
                    while (true) {
                        if (counter < laneCount - 1) {
                            laneNodes[counter] = auxGraph.createNode();
                            laneTest = counter;
                            if (guard != 0) {
                                break;
                            }
                            if (laneTest > 0) {
                                // Each separator lies at least laneMinWidth[counter] after the
                                // previous one, weighted laneSeparatorWeight*laneWeight. Example: weight 0.5 gives
                                // 8000.
                                createAuxEdge(laneNodes[counter - 1], laneNodes[counter], laneMinWidth[counter],
                                        laneSeparatorWeight * laneWeight[counter], auxGraph, weights, minLengths);
                            }
                            counter++;
                            if (guard == 0) {
                                continue;
                            }
                        }
                        laneTest = laneCount;
                        break;
                    }
                    borders: {
                        // With two or more lanes, the first separator keeps laneMinWidth[0] -
                        // laneStart[0] after source, and sink keeps laneMinWidth[last] -
                        // laneEnd[last] after the last separator. Example: width 100 with start
                        // inset 10 gives 90, stored as 226800, weighted 16000*weight.
                        if (laneTest > 1) {
                            createAuxEdge(source, laneNodes[0], laneMinWidth[0] - laneStart[0], laneSeparatorWeight * laneWeight[0], auxGraph, weights,
                                    minLengths);
                            createAuxEdge(laneNodes[laneCount - 2], sink, laneMinWidth[laneCount - 1] - laneEnd[laneCount - 1],
                                    laneSeparatorWeight * laneWeight[laneCount - 1], auxGraph, weights, minLengths);
                            if (guard == 0) {
                                break borders;
                            }
                        }
                        // With a single lane, source and sink are kept laneMinWidth[0] -
                        // laneStart[0] - laneEnd[0] apart. A difference of 0 or less gives minimum
                        // length 0. This edge sits next to the direct source-sink edge added
                        // below.
                        createAuxEdge(source, sink, laneMinWidth[0] - laneStart[0] - laneEnd[0], laneSeparatorWeight * laneWeight[0], auxGraph, weights,
                                minLengths);
                    }
                    if (laneNodes != null) {
                        EdgeCursor edgeCursor = graph.edges();
                        do {
                            if (!edgeCursor.ok()) {
                                break;
                            }
                            Edge edge = edgeCursor.edge();
                            int sourceIndex = edge.source().index();
                            int targetIndex = edge.target().index();
                            routeFlag = laneIndices[sourceIndex];
                            if (guard != 0) {
                                break lanes;
                            }
                            // An edge is released when its ends lie in different lanes, or when
                            // its source has no lane, index -1. An edge from a lane node into a
                            // lane-less node differs in index and is released as well.
                            if (routeFlag != laneIndices[targetIndex] || laneIndices[sourceIndex] == -1) {
                                releasedEdges.setBool(edge, true);
                            }
                            edgeCursor.next();
                        } while (guard == 0);
                    }
                }
                // Every path through the lane block ends here, so routeFlag is correctFixedNodes.
                routeFlag = correctFixedNodes ? 1 : 0;
            }
            int bias;
            biasChoice: {
                compactCheck: {
                    alignCheck: {
                        // In each layer holding a horizontally fixed node, the firstInEdge() and firstOutEdge()
                        // edges of every node passing isZeroWidthDummy are released. Those nodes then do
                        // not share their source's aux node.
                        if (routeFlag != 0 && hasAnchors != 0) {
                            int rowIndex = 0;
                            rowLoop: while (true) {
                                int test = rowIndex;
                                rowCheck: while (test < layers.size()) {
                                    LayerItem layer = layers.get(rowIndex);
                                    boolean found = false;
                                    if (guard != 0) {
                                        break alignCheck;
                                    }
                                    ListCell cell = layer.getPoints().firstCell();
                                    boolean anchored;
                                    while (true) {
                                        search: {
                                            if (cell != null) {
                                                anchored = isFixed(graph, layoutData, (Node) cell.getValue(), false);
                                                if (guard != 0) {
                                                    break;
                                                }
                                                if (anchored) {
                                                    found = true;
                                                    if (guard == 0) {
                                                        break search;
                                                    }
                                                }
                                                cell = cell.succ();
                                                if (guard == 0) {
                                                    continue;
                                                }
                                            }
                                        }
                                        anchored = found;
                                        break;
                                    }
                                    if (anchored) {
                                        ListCell cell2 = layer.getPoints().firstCell();
                                        do {
                                            if (cell2 == null) {
                                                break;
                                            }
                                            Node node = (Node) cell2.getValue();
                                            test = isZeroWidthDummy(layoutData, node) ? 1 : 0;
                                            if (guard != 0) {
                                                continue rowCheck;
                                            }
                                            if (test != 0) {
                                                releasedEdges.setBool(node.firstInEdge(), true);
                                                releasedEdges.setBool(node.firstOutEdge(), true);
                                            }
                                            cell2 = cell2.succ();
                                        } while (guard == 0);
                                    }
                                    rowIndex++;
                                    if (guard != 0) {
                                        break;
                                    }
                                    continue rowLoop;
                                }
                                break;
                            }
                        }
                        // With isReleaseAllEdges() every edge is released, so no aux node is shared along an
                        // edge, and released costs are later scaled by layer span.
                        if (isReleaseAllEdges()) {
                            EdgeCursor edgeCursor = graph.edges();
                            do {
                                if (!edgeCursor.ok()) {
                                    break;
                                }
                                releasedEdges.setBool(edgeCursor.edge(), true);
                                edgeCursor.next();
                                if (guard != 0) {
                                    break compactCheck;
                                }
                            } while (guard == 0);
                        }
                    }
                    if (isHeavySourceSinkEdge()) {
                        // This weight goes only to the direct source-sink edge created next. Lane
                        // border edges built above keep their lane weights.
                        bias = 100000000;
                        break biasChoice;
                    }
                }
                bias = 1;
            }
            int baseWeight = bias;
            spanEdge: {
                // With twoWaySolve and no lanes, the source-sink edge keeps the map's default weight.
                if (!twoWaySolve) {
                    weights.setInt(auxGraph.createEdge(source, sink), baseWeight);
                    if (guard == 0) {
                        break spanEdge;
                    }
                }
                Edge edge = auxGraph.createEdge(source, sink);
                if (laneCount != 0) {
                    weights.setInt(edge, baseWeight);
                }
            }
            // anchorWeight applies to unreleased edges whose ends both pass isZeroWidthDummy: 16000
            // without lanes and 800 with them.
            int anchorWeight = laneCount == 0 ? noLaneAnchorWeight : laneAnchorWeight;
            // topGroups and bottomGroups map a getGroup() value to the shared aux node of the
            // group's type 12 and type 13 nodes. They live for the whole call, so the same group
            // in several layers reuses one aux node on each side.
            Map topGroups = new HashMap<>();
            Map bottomGroups = new HashMap<>();
            // Collects each group's top-to-bottom aux edge. Their weights are overwritten just
            // before solving according to groupEdgeMode.
            EdgeList groupEdges = new EdgeList();
            int linkCount = 0;
            NodeMap alignTargets = null;
            int flagValue;
            alignment: {
                if (groupData != null || alignData != null) {
                    // alignTargets maps a node to the node whose aux node it must share.
                    alignTargets = ArrayWrappers.newNodeMap();
                    EdgeCursor edgeCursor = graph.edges();
                    while (edgeCursor.ok()) {
                        Edge edge = edgeCursor.edge();
                        flagValue = releasedEdges.getBool(edge) ? 1 : 0;
                        if (guard != 0) {
                            break alignment;
                        }
                        if (flagValue == 0) {
                            // Each unreleased edge aligns its target with its source. A later
                            // unreleased edge into the same target replaces the earlier entry.
                            // spreadPortOffsets is called with padding 0.5 and uniform steps and
                            // may rewrite relative port points at both ends.
                            alignTargets.set(edge.target(), edge.source());
                            spreadPortOffsets(edge, graph, layoutData, 0.5, true);
                        }
                        edgeCursor.next();
                        if (guard != 0) {
                            break;
                        }
                    }
                    if (alignData != null) {
                        NodeCursor nodeCursor = graph.nodes();
                        do {
                            if (!nodeCursor.ok()) {
                                break;
                            }
                            Node node = nodeCursor.node();
                            if (alignData.get(node) != null) {
                                // Explicit alignment data overrides the edge-derived entry for the
                                // same node, even when isReleaseAllEdges() released every edge.
                                alignTargets.set(node, alignData.get(node));
                            }
                            nodeCursor.next();
                        } while (guard == 0);
                    }
                }
                flagValue = 0;
            }
            // Layers are walked from 0, so when a node looks up its source's or alignment target's
            // aux node, nodes of earlier layers, and earlier nodes of this layer, already have
            // one.
            int layerPos = flagValue;
            rowsLoop: while (true) {
                int test = layerPos;
                nodeCheck: while (test < layers.size()) {
                    LayerItem layer = layers.get(layerPos);
                    // Per-layer state. lowNode/highNode with their aux, data and group are the
                    // last members of the lower and upper chains of type 2 and 3 nodes. minCenter
                    // and maxCenter are the extreme centre y of those chains. lastPlain is the
                    // last type 0 node, and previous the last node of another type than 2, 3 and
                    // 15.
                    double maxCenter = -Double.MAX_VALUE;
                    double minCenter = Double.MAX_VALUE;
                    Node lowNode = null;
                    Node lowAux = null;
                    PlacementNodeInfo lowData = null;
                    Node lowGroup = null;
                    Node highNode = null;
                    Node highAux = null;
                    PlacementNodeInfo highData = null;
                    Node highGroup = null;
                    Node lastPlain = null;
                    Node lastPlainAux = null;
                    Node previous = null;
                    Node previousAux = null;
                    // groupFirst maps a group to its type 12 node in this layer. A type 13 node
                    // reads it for the minimum length of the group's top-to-bottom edge.
                    Map groupFirst = new HashMap<>();
                    // inBorder and outBorder are the latest type 15 nodes on the in and out side.
                    // inNode and outNode are the latest non-15 nodes with edge ends on that side
                    // since then, and both are cleared when a new border on their side appears.
                    Node inBorder = null;
                    Node inNode = null;
                    Node outBorder = null;
                    Node outNode = null;
                    // openTop and openBottom hold the getGroup() of type 12 nodes not yet closed by a
                    // type 13 node. A type 15 node on the matching side closes all of them at
                    // once.
                    List openTop = new ArrayList<>(16);
                    List openBottom = new ArrayList<>(16);
                    ListCell cell = layer.getPoints().firstCell();
                    while (true) {
                        Node trailing;
                        nodeStep: {
                            if (cell != null) {
                                Node node = (Node) cell.getValue();
                                int index = node.index();
                                PlacementNodeInfo data = layoutData.getNodeData(node);
                                Object pending = null;
                                // Node types handled below: 12 and 13 share group aux nodes, 15
                                // are the inBorder/outBorder nodes, 2 and 3 form the chains, 0 is
                                // the only type that becomes lastPlain, and all types other than
                                // 2, 3 and 15 become previous.
                                test = isGroupBorderNode(layoutData, node) ? 1 : 0;
                                if (guard != 0) {
                                    continue nodeCheck;
                                }
                                Node auxNode;
                                assign: {
                                    if (test != 0) {
                                        PlacementNodeInfo portData = layoutData.getNodeData(node);
                                        // A type 12 node opens its getGroup() group: it shares the
                                        // group's top aux node, records itself as the group's
                                        // first member and pushes the group on both stacks.
                                        if (portData.getType() == 12) {
                                            Node groupAux = (Node) topGroups
                                                    .get(portData.getGroup());
                                            if (groupAux == null) {
                                                groupAux = auxGraph.createNode();
                                                topGroups.put(portData.getGroup(), groupAux);
                                            }
                                            auxNode = groupAux;
                                            auxNodes[index] = groupAux;
                                            groupFirst.put(portData.getGroup(), node);
                                            openTop.add(portData.getGroup());
                                            openBottom.add(portData.getGroup());
                                            if (guard == 0) {
                                                break assign;
                                            }
                                        }
                                        // Any group border node other than type 12 has type 13
                                        // here, so it closes its group on the bottom side.
                                        Node groupAux = (Node) bottomGroups
                                                .get(portData.getGroup());
                                        if (groupAux == null) {
                                            groupAux = auxGraph.createNode();
                                            bottomGroups.put(portData.getGroup(), groupAux);
                                        }
                                        auxNode = groupAux;
                                        auxNodes[index] = groupAux;
                                        // A type 15 border of the same group seen earlier in this
                                        // layer, on either side, must lie at least getMinDistance
                                        // before this node. The edge carries weight 0, so it is a
                                        // pure constraint.
                                        if (inBorder != null && layoutData.getNodeData(inBorder).getGroup() == portData.getGroup()) {
                                            createAuxEdge(auxNodes[inBorder.index()], auxNode, getMinDistance(graph, layer, inBorder, node), 0,
                                                    auxGraph, weights, minLengths);
                                        }
                                        if (outBorder != null && layoutData.getNodeData(outBorder).getGroup() == portData.getGroup()) {
                                            createAuxEdge(auxNodes[outBorder.index()], auxNode, getMinDistance(graph, layer, outBorder, node), 0,
                                                    auxGraph, weights, minLengths);
                                        }
                                        // The group is popped from each stack only if it is on
                                        // top. A group opened inside another and not yet closed
                                        // leaves the outer entry in place until its own type 13
                                        // node or a type 15 node.
                                        if (openTop.size() > 0 && openTop.get(openTop.size() - 1) == portData.getGroup()) {
                                            openTop.remove(openTop.size() - 1);
                                        }
                                        if (openBottom.size() <= 0 || openBottom.get(openBottom.size() - 1) != portData.getGroup()) {
                                            break assign;
                                        }
                                        openBottom.remove(openBottom.size() - 1);
                                        if (guard == 0) {
                                            break assign;
                                        }
                                    }
                                    // The target's aux node is read from auxNodes, which at this
                                    // point has entries for every node of earlier layers and
                                    // earlier positions in this layer.
                                    if (alignTargets != null && alignTargets.get(node) != null) {
                                        Node groupAux = auxNodes[((Node) alignTargets
                                                .get(node)).index()];
                                        auxNode = groupAux;
                                        auxNodes[index] = groupAux;
                                        if (guard == 0) {
                                            break assign;
                                        }
                                    }
                                    // Without alignment data, a linked node shares its source's
                                    // aux node unless its firstInEdge() edge is released.
                                    if (alignTargets == null && isZeroWidthDummy(layoutData, node) && isZeroWidthDummy(layoutData, node.firstInEdge().source())
                                            && !releasedEdges.getBool(node.firstInEdge())) {
                                        Node groupAux = auxNodes[node.firstInEdge().source().index()];
                                        auxNode = groupAux;
                                        auxNodes[index] = groupAux;
                                        if (guard != 0) {
                                            auxNodes[index] = auxNode = auxGraph.createNode();
                                        }
                                    } else {
                                        // All remaining nodes get an aux node of their own.
                                        auxNodes[index] = auxNode = auxGraph.createNode();
                                    }
                                }
                                placed: {
                                    plain: {
                                        neighbour: {
                                            Node compareLeft;
                                            Node compareRight;
                                            compare: {
                                                bounds: {
                                                    // Type 15 nodes give no bounds. For other nodes,
                                                    // inMin and outMin are the smallest x of the
                                                    // getEdgeLayout(edge) points on each side. sameLayerEdges() connections
                                                    // count for inMin when isAtSourceSide() and for outMin
                                                    // otherwise.
                                                    if (data.getType() != 15) {
                                                        double inMin = Double.MAX_VALUE;
                                                        double outMin = Double.MAX_VALUE;
                                                        collect: {
                                                            if (node.inDegree() > 0) {
                                                                Edge edge = node.firstInEdge();
                                                                do {
                                                                    if (edge == null) {
                                                                        break;
                                                                    }
                                                                    inMin = Math.min(inMin, graph.getEdgeLayout(edge).getEnd().x);
                                                                    edge = edge.nextInEdge();
                                                                    if (guard != 0) {
                                                                        break collect;
                                                                    }
                                                                } while (guard == 0);
                                                            }
                                                            if (node.outDegree() > 0) {
                                                                Edge edge = node.firstOutEdge();
                                                                do {
                                                                    if (edge == null) {
                                                                        break;
                                                                    }
                                                                    outMin = Math.min(outMin, graph.getEdgeLayout(edge).getStart().x);
                                                                    edge = edge.nextOutEdge();
                                                                    if (guard != 0) {
                                                                        break bounds;
                                                                    }
                                                                } while (guard == 0);
                                                            }
                                                        }
                                                        // sameLayerEdges() is read as the first ListCell of
                                                        // a list of edges and walked with succ(); each entry
                                                        // must be an Edge.
                                                        ListCell connections = (ListCell) data.sameLayerEdges();
                                                        if (connections != null) {
                                                            ListCell connection = connections;
                                                            do {
                                                                if (connection == null) {
                                                                    break;
                                                                }
                                                                Edge edge = (Edge) connection.getValue();
                                                                compareLeft = edge.source();
                                                                compareRight = node;
                                                                if (guard != 0) {
                                                                    break compare;
                                                                }
                                                                double xPos;
                                                                if (compareLeft == compareRight) {
                                                                    xPos = graph.getEdgeLayout(edge).getStart().x;
                                                                    if (guard != 0) {
                                                                        xPos = graph.getEdgeLayout(edge).getEnd().x;
                                                                    }
                                                                } else {
                                                                    xPos = graph.getEdgeLayout(edge).getEnd().x;
                                                                }
                                                                PlacementEdgeInfo edgeData = layoutData.getEdgeData(edge);
                                                                if (edgeData != null) {
                                                                    if (edgeData.isAtSourceSide()) {
                                                                        inMin = Math.min(inMin, xPos);
                                                                        if (guard != 0) {
                                                                            outMin = Math.min(outMin, xPos);
                                                                        }
                                                                    } else {
                                                                        outMin = Math.min(outMin, xPos);
                                                                    }
                                                                }
                                                                connection = connection.succ();
                                                            } while (guard == 0);
                                                        }
                                                        // A pending out-side border must lie at least
                                                        // getMinDistance(outBorder, null) - outMin before
                                                        // this node, clamped at 0. The border is then
                                                        // consumed and this node becomes outNode. Example:
                                                        // distance 10 and outMin 4 give 6, stored as 15120.
                                                        if (outMin != Double.MAX_VALUE) {
                                                            if (outBorder != null) {
                                                                createAuxEdge(auxNodes[outBorder.index()], auxNode,
                                                                        Math.max(0.0, getMinDistance(graph, layer, outBorder, null) - outMin), 0,
                                                                        auxGraph, weights, minLengths);
                                                                outBorder = null;
                                                            }
                                                            outNode = node;
                                                        }
                                                        // The in side works the same way with inBorder,
                                                        // inMin and inNode.
                                                        if (inMin != Double.MAX_VALUE) {
                                                            if (inBorder != null) {
                                                                createAuxEdge(auxNodes[inBorder.index()], auxNode,
                                                                        Math.max(0.0, getMinDistance(graph, layer, inBorder, null) - inMin), 0,
                                                                        auxGraph, weights, minLengths);
                                                                inBorder = null;
                                                            }
                                                            inNode = node;
                                                        }
                                                    }
                                                }
                                                sides: {
                                                    if (data.getType() == 15) {
                                                        // The side of a type 15 node: with no edges, it is
                                                        // the isAtSourceSide() of its first sameLayerEdges() connection, or true
                                                        // if there is none; otherwise it is whether the node
                                                        // has incoming edges.
                                                        boolean sourceSide;
                                                        sideChoice: {
                                                            if (node.degree() == 0) {
                                                                ListCell connections = (ListCell) data.sameLayerEdges();
                                                                if (connections != null) {
                                                                    Edge edge = (Edge) connections.getValue();
                                                                    sourceSide = this.currentLayoutData.getEdgeData(edge).isAtSourceSide();
                                                                    if (guard == 0) {
                                                                        break sideChoice;
                                                                    }
                                                                }
                                                                sourceSide = true;
                                                                if (guard != 0) {
                                                                    sourceSide = node.inDegree() > 0;
                                                                }
                                                            } else {
                                                                sourceSide = node.inDegree() > 0;
                                                            }
                                                        }
                                                        outbound: {
                                                            inbound: {
                                                                double borderX;
                                                                ListCell connections;
                                                                int targetSide;
                                                                scan: {
                                                                    // On the in side, the border must clear the
                                                                    // rightmost in-edge end x of inNode and of those of
                                                                    // its connections that are isAtSourceSide(). On the
                                                                    // out side it must clear the rightmost out-edge
                                                                    // start x of outNode and its other connections.
                                                                    if (sourceSide) {
                                                                        if (inNode != null) {
                                                                            borderX = -Double.MAX_VALUE;
                                                                            Edge edge = inNode.firstInEdge();
                                                                            while (true) {
                                                                                if (edge != null) {
                                                                                    borderX = Math.max(borderX, graph.getEdgeLayout(edge).getEnd().x);
                                                                                    edge = edge.nextInEdge();
                                                                                    if (guard != 0) {
                                                                                        break;
                                                                                    }
                                                                                    if (guard == 0) {
                                                                                        continue;
                                                                                    }
                                                                                }
                                                                                connections = (ListCell) layoutData.getNodeData(inNode).sameLayerEdges();
                                                                                targetSide = 0;
                                                                                break scan;
                                                                            }
                                                                        }
                                                                        break inbound;
                                                                    }
                                                                    if (outNode != null) {
                                                                        borderX = -Double.MAX_VALUE;
                                                                        Edge edge = outNode.firstOutEdge();
                                                                        while (true) {
                                                                            if (edge != null) {
                                                                                borderX = Math.max(borderX, graph.getEdgeLayout(edge).getStart().x);
                                                                                edge = edge.nextOutEdge();
                                                                                if (guard != 0) {
                                                                                    break;
                                                                                }
                                                                                if (guard == 0) {
                                                                                    continue;
                                                                                }
                                                                            }
                                                                            connections = (ListCell) layoutData.getNodeData(outNode).sameLayerEdges();
                                                                            targetSide = 1;
                                                                            break scan;
                                                                        }
                                                                    }
                                                                    break outbound;
                                                                }
                                                                // Alternates on targetSide: 0 reads inNode's
                                                                // connections and counts only isAtSourceSide() ones,
                                                                // 1 reads outNode's and counts only the others. When
                                                                // the list ends, the aux edge of that side is
                                                                // created.
                                                                while (true) {
                                                                    Edge edge;
                                                                    Node edgeSource;
                                                                    Node self;
                                                                    step: {
                                                                        upperSide: {
                                                                            if (targetSide != 0) {
                                                                                if (connections == null) {
                                                                                    break upperSide;
                                                                                }
                                                                                edge = (Edge) connections.getValue();
                                                                                edgeSource = edge.source();
                                                                                self = node;
                                                                            } else {
                                                                                if (connections == null) {
                                                                                    break;
                                                                                }
                                                                                edge = (Edge) connections.getValue();
                                                                                edgeSource = edge.source();
                                                                                self = node;
                                                                                if (guard == 0) {
                                                                                    break step;
                                                                                }
                                                                            }
                                                                            if (guard != 0) {
                                                                                break step;
                                                                            }
                                                                            double xPos;
                                                                            if (edgeSource == self) {
                                                                                xPos = graph.getEdgeLayout(edge).getStart().x;
                                                                                if (guard != 0) {
                                                                                    xPos = graph.getEdgeLayout(edge).getEnd().x;
                                                                                }
                                                                            } else {
                                                                                xPos = graph.getEdgeLayout(edge).getEnd().x;
                                                                            }
                                                                            PlacementEdgeInfo edgeData = layoutData.getEdgeData(edge);
                                                                            if (edgeData != null && !edgeData.isAtSourceSide()) {
                                                                                borderX = Math.max(borderX, xPos);
                                                                            }
                                                                            connections = connections.succ();
                                                                            if (guard == 0) {
                                                                                targetSide = 1;
                                                                                continue;
                                                                            }
                                                                        }
                                                                        // The minimum is borderX plus the distance, clamped
                                                                        // at 0. Example: borderX 40 and distance 10 give 50,
                                                                        // stored as 126000.
                                                                        createAuxEdge(auxNodes[outNode.index()], auxNode,
                                                                                Math.max(0.0,
                                                                                borderX + getMinDistance(graph, layer, null, node)), 0, auxGraph, weights,
                                                                                minLengths);
                                                                        break outbound;
                                                                    }
                                                                    double xPos;
                                                                    if (edgeSource == self) {
                                                                        xPos = graph.getEdgeLayout(edge).getStart().x;
                                                                        if (guard != 0) {
                                                                            xPos = graph.getEdgeLayout(edge).getEnd().x;
                                                                        }
                                                                    } else {
                                                                        xPos = graph.getEdgeLayout(edge).getEnd().x;
                                                                    }
                                                                    PlacementEdgeInfo edgeData = layoutData.getEdgeData(edge);
                                                                    if (edgeData != null && edgeData.isAtSourceSide()) {
                                                                        borderX = Math.max(borderX, xPos);
                                                                    }
                                                                    connections = connections.succ();
                                                                    if (guard != 0) {
                                                                        break;
                                                                    }
                                                                    targetSide = 0;
                                                                }
                                                                createAuxEdge(auxNodes[inNode.index()], auxNode,
                                                                        Math.max(0.0, borderX + getMinDistance(graph, layer, null, node)), 0,
                                                                        auxGraph, weights, minLengths);
                                                            }
                                                            // An in-side type 15 node closes every open top
                                                            // group at once. Only the innermost group's top aux
                                                            // node gets an edge, at half the distance, and the
                                                            // whole stack is cleared.
                                                            if (openTop.size() > 0) {
                                                                Node group = (Node) openTop.get(openTop.size()
                                                                        - 1);
                                                                openTop.clear();
                                                                createAuxEdge((Node) topGroups.get(group), auxNode,
                                                                        getMinDistance(graph, layer, null, node) * 0.5, 0, auxGraph, weights, minLengths);
                                                            }
                                                            // Consecutive in-side type 15 nodes are chained with
                                                            // the full distance. inBorder then moves to this
                                                            // node, and inNode is cleared, so a later border
                                                            // needs fresh in-side ends to get the inNode edge.
                                                            if (inBorder != null) {
                                                                createAuxEdge(auxNodes[inBorder.index()], auxNode, getMinDistance(graph, layer, inBorder, node), 0,
                                                                        auxGraph, weights, minLengths);
                                                            }
                                                            inBorder = node;
                                                            inNode = null;
                                                            break sides;
                                                        }
                                                        // Out-side mirror. It clears openBottom, and its
                                                        // edge starts at topGroups.get(group).
                                                        if (openBottom.size() > 0) {
                                                            Node group = (Node) openBottom.get(openBottom.size()
                                                                    - 1);
                                                            openBottom.clear();
                                                            createAuxEdge((Node) topGroups.get(group), auxNode,
                                                                    getMinDistance(graph, layer, null, node) * 0.5, 0, auxGraph, weights, minLengths);
                                                        }
                                                        if (outBorder != null) {
                                                            createAuxEdge(auxNodes[outBorder.index()], auxNode, getMinDistance(graph, layer, outBorder, node), 0,
                                                                    auxGraph, weights, minLengths);
                                                        }
                                                        outBorder = node;
                                                        outNode = null;
                                                    } else {
                                                        // While previous is null, a non-15 node hangs off
                                                        // its lane's left separator, or off source in lane 0
                                                        // or without lanes. Its minimum is the distance plus
                                                        // half of getWidth(node), plus laneStart for lanes above 0.
                                                        if (previous == null) {
                                                            if (laneIndices[index] > 0) {
                                                                createAuxEdge(laneNodes[laneIndices[index] - 1], auxNode,
                                                                        getMinDistance(graph, layer, null, node) + graph.getWidth(node) * 0.5
                                                                        + laneStart[laneIndices[index]], 0, auxGraph, weights, minLengths);
                                                                if (guard == 0) {
                                                                    break sides;
                                                                }
                                                            }
                                                            createAuxEdge(source, auxNode, getMinDistance(graph, layer, null, node) + graph.getWidth(node) * 0.5, 0,
                                                                    auxGraph, weights, minLengths);
                                                            if (guard == 0) {
                                                                break sides;
                                                            }
                                                        }
                                                        int nodeLane = laneIndices[node.index()];
                                                        int previousLane = laneIndices[previous.index()];
                                                        // When the lane changes between neighbours, this
                                                        // node keeps laneStart plus half its width after its
                                                        // lane's left separator. previous keeps laneEnd plus
                                                        // half its width before its own lane's right
                                                        // separator. Lane 0 has no left separator and the
                                                        // last lane no right one, hence the bounds checks.
                                                        if (previousLane != nodeLane) {
                                                            if (nodeLane > 0 && nodeLane <= laneNodes.length) {
                                                                createAuxEdge(laneNodes[nodeLane - 1], auxNode,
                                                                        getMinDistance(graph, layer, null, node) + laneStart[nodeLane]
                                                                        + graph.getWidth(node) * 0.5, 0, auxGraph, weights, minLengths);
                                                            }
                                                            if (previousLane >= 0 && previousLane < laneNodes.length) {
                                                                createAuxEdge(previousAux, laneNodes[previousLane],
                                                                        getMinDistance(graph, layer, previous, null) + laneEnd[previousLane]
                                                                        + graph.getWidth(previous) * 0.5, 0, auxGraph, weights, minLengths);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Type 2 and 3 nodes form an upper and a lower
                                                // chain. Type 2 chooses by having incoming edges,
                                                // type 3 by isAtSourceSide() of its getAnchor() edge. Neither type
                                                // becomes previous.
                                                if (data.getType() == 2 || data.getType() == 3) {
                                                    // getGroup() is cast to Node, so for type 2 and 3
                                                    // nodes the group must be a Node or null. Group
                                                    // equality below compares references.
                                                    Node group;
                                                    if (data.getType() != 15) {
                                                        group = (Node) data.getGroup();
                                                    } else {
                                                        group = lastPlain;
                                                    }
                                                    boolean upper;
                                                    if (data.getType() == 2 || data.getType() == 15) {
                                                        upper = node.inDegree() > 0;
                                                        if (guard != 0) {
                                                            upper = layoutData.getEdgeData(data.getAnchor()).isAtSourceSide();
                                                        }
                                                    } else {
                                                        upper = layoutData.getEdgeData(data.getAnchor()).isAtSourceSide();
                                                    }
                                                    if (upper) {
                                                        upperLink: {
                                                            if (highAux != null) {
                                                                // Consecutive members of a chain keep the distance.
                                                                // The edge has weight 1 only when both belong to the
                                                                // same getGroup() group; otherwise it is a bare
                                                                // constraint.
                                                                createAuxEdge(highAux, auxNode, getMinDistance(graph, layer, highNode, node), highGroup == group ? 1 : 0,
                                                                        auxGraph, weights, minLengths);
                                                                if (guard == 0) {
                                                                    break upperLink;
                                                                }
                                                            }
                                                            // The first member of a chain hangs off previous by
                                                            // half of previous's width plus the distance; the
                                                            // member's own width is not added. Weight 1 applies
                                                            // only when previous is the group node itself.
                                                            if (previousAux != null) {
                                                                createAuxEdge(previousAux, auxNode, graph.getWidth(previous) * 0.5 + getMinDistance(graph, layer, previous, node),
                                                                        previous == group ? 1 : 0, auxGraph, weights, minLengths);
                                                            }
                                                        }
                                                        maxCenter = Math.max(maxCenter, graph.getCenterY(node));
                                                        // The low chain is ordered before this upper node
                                                        // only when their groups differ and the low chain's
                                                        // smallest centre y is not after this node's centre y, so the
                                                        // current order is kept. Resetting minCenter adds
                                                        // the link once until the low chain gains a member.
                                                        if (lowAux != null && lowGroup != group && minCenter <= graph.getCenterY(node)) {
                                                            createAuxEdge(lowAux, auxNode, getMinDistance(graph, layer, lowNode, node), 0, auxGraph, weights,
                                                                    minLengths);
                                                            minCenter = Double.MAX_VALUE;
                                                        }
                                                        if (data.getType() != 15) {
                                                            highGroup = group;
                                                        }
                                                        highNode = node;
                                                        highData = data;
                                                        highAux = auxNode;
                                                        if (guard == 0) {
                                                            break placed;
                                                        }
                                                    }
                                                    // The lower chain mirrors the upper one. lowAux, or
                                                    // previous when the chain is empty, links to this
                                                    // node. An upper chain of another group whose
                                                    // largest centre y is at least this node's is
                                                    // ordered before it once, until that chain gains a
                                                    // member.
                                                    lowerLink: {
                                                        if (lowAux != null) {
                                                            createAuxEdge(lowAux, auxNode, getMinDistance(graph, layer, lowNode, node), lowGroup == group ? 1 : 0,
                                                                    auxGraph, weights, minLengths);
                                                            if (guard == 0) {
                                                                break lowerLink;
                                                            }
                                                        }
                                                        if (previousAux != null) {
                                                            createAuxEdge(previousAux, auxNode, graph.getWidth(previous) * 0.5 + getMinDistance(graph, layer, previous, node),
                                                                    previous == group ? 1 : 0, auxGraph, weights, minLengths);
                                                        }
                                                    }
                                                    minCenter = Math.min(minCenter, graph.getCenterY(node));
                                                    if (highAux != null && highGroup != group && maxCenter >= graph.getCenterY(node)) {
                                                        createAuxEdge(highAux, auxNode, getMinDistance(graph, layer, highNode, node), 0, auxGraph, weights,
                                                                minLengths);
                                                        maxCenter = -Double.MAX_VALUE;
                                                    }
                                                    lowNode = node;
                                                    lowAux = auxNode;
                                                    lowData = data;
                                                    if (data.getType() != 15) {
                                                        lowGroup = group;
                                                    }
                                                    break placed;
                                                }
                                                if (data.getType() == 15) {
                                                    break placed;
                                                }
                                                // A plain node closes both chains: each chain's last
                                                // node must end half of getWidth(node) plus the distance
                                                // before it, and the chain is then reset. The weight
                                                // is 1 when that last node's getGroup() is this node.
                                                if (lowAux != null) {
                                                    // Example: the last lower-chain member followed by a
                                                    // plain node of width 40 at distance 10 gives 20 +
                                                    // 10 = 30, stored as 75600. Weight 1 applies only
                                                    // when that member's group is this plain node.
                                                    createAuxEdge(lowAux, auxNode, graph.getWidth(node) * 0.5 + getMinDistance(graph, layer, lowNode, node),
                                                            lowData.getType() != 15 && lowData.getGroup() == node ? 1 : 0, auxGraph,
                                                            weights, minLengths);
                                                    minCenter = Double.MAX_VALUE;
                                                    lowAux = null;
                                                    lowData = null;
                                                    lowNode = null;
                                                    lowGroup = null;
                                                }
                                                if (highAux != null) {
                                                    createAuxEdge(highAux, auxNode, graph.getWidth(node) * 0.5 + getMinDistance(graph, layer, highNode, node),
                                                            highData.getType() != 15 && highData.getGroup() == node ? 1 : 0, auxGraph,
                                                            weights, minLengths);
                                                    maxCenter = -Double.MAX_VALUE;
                                                    highAux = null;
                                                    highData = null;
                                                    highNode = null;
                                                    highGroup = null;
                                                }
                                                if (previousAux != null) {
                                                    // This is the centre-to-centre minimum between
                                                    // neighbours: half of both width values plus the
                                                    // distance. Example: width 30 and 50 with distance 10
                                                    // gives 50, stored as 126000.
                                                    createAuxEdge(previousAux, auxNode,
                                                            0.5 * (graph.getWidth(previous) + graph.getWidth(node)) + getMinDistance(graph, layer, previous, node),
                                                            0, auxGraph, weights, minLengths);
                                                }
                                                // Only type 0 nodes become lastPlain. Other types
                                                // that reach this point still become previous below.
                                                if (data.getType() != 0) {
                                                    break plain;
                                                }
                                                if (lastPlainAux == null) {
                                                    break neighbour;
                                                }
                                                compareLeft = lastPlainAux;
                                                compareRight = previousAux;
                                            }
                                            // When nodes of other types lie between two type 0
                                            // nodes, so that previousAux is not lastPlainAux, the
                                            // two type 0 nodes also keep the centre-to-centre
                                            // minimum directly. Example: widths 20 and 40 at
                                            // distance 10 give 40.
                                            if (compareLeft != compareRight) {
                                                createAuxEdge(lastPlainAux, auxNode,
                                                        0.5 * (graph.getWidth(lastPlain) + graph.getWidth(node)) + getMinDistance(graph, layer, lastPlain, node), 0,
                                                        auxGraph, weights, minLengths);
                                            }
                                        }
                                        lastPlainAux = auxNode;
                                        lastPlain = node;
                                    }
                                    // A type 13 node joins its group's top and bottom aux nodes.
                                    // getEdgeTo prevents a second edge when the group closes again
                                    // in a later layer. The edge's weight is set from
                                    // groupEdgeMode just before solving.
                                    if (data.getType() == 13) {
                                        Node owner = (Node) data.getGroup();
                                        Node topAux = (Node) topGroups.get(owner);
                                        Node bottomAux = (Node) bottomGroups.get(owner);
                                        if (topAux.getEdgeTo(bottomAux) == null) {
                                            groupEdges.add(createAuxEdge(topAux, bottomAux,
                                                    getMinDistance(graph, layer, (Node) groupFirst.get(owner), node), 0,
                                                    auxGraph, weights, minLengths));
                                        }
                                    }
                                    // Type 2, 3 and 15 nodes never reach this point, so previous
                                    // and previousAux always name the last node of another type.
                                    previousAux = auxNode;
                                    previous = node;
                                }
                                // Each same-layer connection joins the two aux nodes with weight 1
                                // once both exist. The edge is therefore added while the later of
                                // the two nodes is processed, and it runs from the earlier node's
                                // aux node.
                                if (data.sameLayerEdgeCount() > 0) {
                                    ListCell connections = (ListCell) data.sameLayerEdges();
                                    do {
                                        if (connections == null) {
                                            break;
                                        }
                                        Node opposite = ((Edge) connections.getValue())
                                                .opposite(node);
                                        Node ownAux = auxNodes[node.index()];
                                        Node oppositeAux = auxNodes[opposite.index()];
                                        trailing = ownAux;
                                        if (guard != 0) {
                                            break nodeStep;
                                        }
                                        if (trailing != null && oppositeAux != null) {
                                            createAuxEdge(oppositeAux, ownAux, getMinDistance(graph, layer, opposite, node), 1, auxGraph, weights,
                                                    minLengths);
                                            linkCount++;
                                        }
                                        connections = connections.succ();
                                    } while (guard == 0);
                                }
                                cell = cell.succ();
                                if (guard == 0) {
                                    continue;
                                }
                            }
                            trailing = previous;
                        }
                        // The layer's last node among those that are not type 2, 3 or 15 keeps the
                        // distance plus half its width before sink, and before its lane's right
                        // separator if it has one.
                        if (trailing != null) {
                            createAuxEdge(previousAux, sink, getMinDistance(graph, layer, previous, null) + graph.getWidth(previous) * 0.5, 0, auxGraph,
                                    weights, minLengths);
                            int index = previous.index();
                            // Only lanes below the last have a right separator, stored at
                            // laneNodes[lane]. A node without a lane, index -1, gets only the sink
                            // edge.
                            if (laneIndices[index] >= 0 && laneIndices[index] < laneNodes.length) {
                                createAuxEdge(previousAux, laneNodes[laneIndices[index]],
                                        getMinDistance(graph, layer, previous, null) + laneEnd[laneIndices[index]] + graph.getWidth(previous) * 0.5,
                                        0, auxGraph, weights, minLengths);
                            }
                        }
                        layerPos++;
                        if (guard != 0) {
                            break;
                        }
                        continue rowsLoop;
                    }
                    break;
                }
                // Per input edge index, the integer weight later given to both edges of the edge's
                // dummy pair. Edges whose ends share an aux node stay at 0, and cost 0 means no
                // pair is built.
                int[] edgeCosts = new int[graph.edgeCount()];
                Comparator targetOrder = new Comparator() {
                    public int compare(Object first, Object second) {
                        return Double.compare(currentLayoutData
                                .getNodeData(((Edge) first).target()).getPosition(),
                                currentLayoutData.getNodeData(((Edge) second).target()).getPosition());
                    }
                };
                NodeCursor outCursor = graph.nodes();
                outLoop: while (outCursor.ok()) {
                    Node current = outCursor.node();
                    outRetry: while (true) {
                        // Only an odd out-degree has a single middle edge. sortOutEdges(targetOrder) is
                        // applied first, so the slot count follows target positions.
                        int odd = (current.outDegree() & 1) == 1 ? 1 : 0;
                        if (odd != 0) {
                            // Sorting reorders the node's out-edge list by target getPosition(),
                            // so the middle slot belongs to the edge whose target is the median.
                            // With an even degree the list keeps its order.
                            outCursor.node().sortOutEdges(targetOrder);
                        }
                        // slot starts at -deg/2, and Java division truncates. Degree 3 gives slots
                        // -1, 0, 1 and degree 1 gives slot 0. The edge at slot 0 gets 4*defaultEdgeCost = 160
                        // extra.
                        int slot = -outCursor.node().outDegree() / 2;
                        Edge edge = outCursor.node().firstOutEdge();
                        while (true) {
                            if (edge != null) {
                                int index = edge.index();
                                Node sourceAux = auxNodes[edge.source().index()];
                                Node targetAux = auxNodes[edge.target().index()];
                                current = sourceAux;
                                if (guard != 0) {
                                    break;
                                }
                                if (current != targetAux) {
                                    // Base cost: released edges get defaultEdgeCost. Unreleased edges get
                                    // anchorWeight when both ends pass isZeroWidthDummy, defaultEdgeCost + 1 when only
                                    // the source does, and defaultEdgeCost otherwise.
                                    int cost = defaultEdgeCost;
                                    costChoice: {
                                        if (!releasedEdges.getBool(edge)) {
                                            boolean sourceAnchored = isZeroWidthDummy(layoutData, edge.source());
                                            boolean targetAnchored = isZeroWidthDummy(layoutData, edge.target());
                                            if (sourceAnchored && targetAnchored) {
                                                cost = anchorWeight;
                                                if (guard == 0) {
                                                    break costChoice;
                                                }
                                            }
                                            if (sourceAnchored) {
                                                cost++;
                                            }
                                        }
                                    }
                                    // Example: without lanes, an unreleased edge between two nodes
                                    // that pass isZeroWidthDummy gets 16000, plus 160 if it is the
                                    // middle of an odd out-degree. An edge from a plain node gets
                                    // 40 or 200.
                                    if (odd != 0 && slot == 0) {
                                        cost += defaultEdgeCost * 4;
                                    }
                                    edgeCosts[index] = cost;
                                }
                                edge = edge.nextOutEdge();
                                slot++;
                                if (guard == 0) {
                                    continue;
                                }
                            }
                            outCursor.next();
                            if (guard != 0) {
                                break outRetry;
                            }
                            continue outLoop;
                        }
                    }
                    break;
                }
                Comparator sourceOrder = new Comparator() {
                    public int compare(Object first, Object second) {
                        return Double.compare(currentLayoutData
                                .getNodeData(((Edge) first).source()).getPosition(),
                                currentLayoutData.getNodeData(((Edge) second).source()).getPosition());
                    }
                };
                NodeCursor inCursor = graph.nodes();
                while (inCursor.ok()) {
                    Node current = inCursor.node();
                    // Only odd in-degrees get the middle bonus, after the in-edges are sorted by
                    // source getPosition(). An edge that is the middle one on both sides gets 320
                    // extra in total.
                    inRetry: while (((current.inDegree() & 1) == 1 ? 1 : 0) != 0) {
                        inCursor.node().sortInEdges(sourceOrder);
                        int slot = -inCursor.node().inDegree() / 2;
                        Edge edge = inCursor.node().firstInEdge();
                        do {
                            if (edge == null) {
                                break;
                            }
                            Node sourceAux = auxNodes[edge.source().index()];
                            Node targetAux = auxNodes[edge.target().index()];
                            current = sourceAux;
                            if (guard != 0) {
                                continue inRetry;
                            }
                            if (current != targetAux && slot == 0) {
                                edgeCosts[edge.index()] += defaultEdgeCost * 4;
                            }
                            edge = edge.nextInEdge();
                            slot++;
                        } while (guard == 0);
                        break;
                    }
                    inCursor.next();
                    if (guard != 0) {
                        break;
                    }
                }
                EdgeCursor costCursor = graph.edges();
                while (true) {
                    boolean released = false;
                    int scanning;
                    scaling: {
                        if (costCursor.ok()) {
                            Edge edge = costCursor.edge();
                            int index = edge.index();
                            double cost = edgeCosts[index];
                            double original = cost;
                            // The cost falls by 10% for each edge beyond one at the source's out
                            // side and the target's in side, capped at 80%. Example: out-degree 3
                            // and in-degree 2 give 3 extra edges and factor 0.7, so 40 becomes 28.
                            double scaled = cost * (1.0 - 0.1 * Math.min(8, edge.source().outDegree() + edge.target().inDegree() - 2));
                            released = releasedEdges.getBool(edge);
                            if (guard != 0) {
                                scanning = 1;
                                break scaling;
                            }
                            if (released) {
                                double spanFactor = 1.0;
                                if (isReleaseAllEdges()) {
                                    Edge origin = this.currentLayoutData.getEdgeData(edge).getAnchor();
                                    Node from;
                                    Node to;
                                    if (origin != null) {
                                        from = origin.source();
                                        to = origin.target();
                                        if (guard != 0) {
                                            from = edge.source();
                                            to = edge.target();
                                        }
                                    } else {
                                        from = edge.source();
                                        to = edge.target();
                                    }
                                    PlacementNodeInfo fromData = this.currentLayoutData.getNodeData(from);
                                    PlacementNodeInfo toData = this.currentLayoutData.getNodeData(to);
                                    if (fromData != null && toData != null) {
                                        // With isReleaseAllEdges(), a released edge's cost is scaled by the
                                        // layers it spans over layers.size() - 1. The span is
                                        // measured on the getAnchor() original edge when there is one.
                                        // Example: 5 layers, span 2, factor 0.5.
                                        spanFactor = (double) Math.abs(toData.getLayer() - fromData.getLayer()) / (layers.size() - 1);
                                    }
                                }
                                // Released edges keep half of the scaled cost, further multiplied
                                // by spanFactor under isReleaseAllEdges(). Example: 40 with factor
                                // 1.0 gives 20. With 5 layers and a span of 2 it gives 40*0.5*0.5
                                // = 10.
                                scaled *= 0.5 * spanFactor;
                            }
                            // The bonus of 2 is added after scaling and only when the scaled cost
                            // is still positive.
                            if (isZeroWidthDummy(this.currentLayoutData, edge.source()) && scaled > 0.0) {
                                scaled += 2.0;
                            }
                            // Edges that had a positive cost end at 1 or more, truncated to int;
                            // edges of cost 0 stay 0. Example: 28.0 plus 2 from a dummy source
                            // gives 30.
                            edgeCosts[index] = (int) (original > 0.0 ? Math.max(1.0, scaled) : 0.0);
                            costCursor.next();
                            if (guard == 0) {
                                continue;
                            }
                        }
                        if (laneNodes == null) {
                            break;
                        }
                        costCursor = graph.edges();
                        scanning = 0;
                    }
                    while (true) {
                        if (scanning != 0) {
                            if (!released) {
                                break;
                            }
                            Edge edge = costCursor.edge();
                            int sourceIndex = edge.source().index();
                            int targetIndex = edge.target().index();
                            // Here released is reused as the cursor's ok() result, and scanning
                            // alternates between reading it and handling one edge. Only edges
                            // between two different real lanes are scaled; an edge with a
                            // lane-less end keeps its cost. The cast to int truncates, so 30*0.5
                            // gives 15 and 3*0.3 gives 0.
                            if (laneIndices[sourceIndex] != laneIndices[targetIndex] && laneIndices[sourceIndex] >= 0
                                    && laneIndices[targetIndex] >= 0) {
                                int edgeIndex = edge.index();
                                edgeCosts[edgeIndex] = (int) (edgeCosts[edgeIndex] * crossLaneFactor);
                            }
                            costCursor.next();
                            if (guard != 0) {
                                break;
                            }
                            scanning = 0;
                        } else {
                            released = costCursor.ok();
                            scanning = 1;
                        }
                    }
                    break;
                }
                NodeCursor dummyCursor = graph.nodes();
                dummyLoop: while (true) {
                    int hasNext = dummyCursor.ok() ? 1 : 0;
                    dummyCheck: while (hasNext != 0) {
                        Edge edge = dummyCursor.node().firstOutEdge();
                        while (edge != null) {
                            int index = edge.index();
                            int cost = edgeCosts[index];
                            hasNext = cost;
                            if (guard != 0) {
                                continue dummyCheck;
                            }
                            // Only edges with a positive cost and two different aux nodes get a
                            // dummy pair.
                            if (hasNext > 0) {
                                Node sourceAux = auxNodes[edge.source().index()];
                                Node targetAux = auxNodes[edge.target().index()];
                                if (sourceAux != targetAux) {
                                    // The pair is a new dummy with one edge to each end's aux
                                    // node, both weighted with the edge's cost. Edges whose ends
                                    // share an aux node need none, because both ends already take
                                    // that single position.
                                    Node dummy = auxGraph.createNode();
                                    edgeDummies[index] = dummy;
                                    Edge sourceEdge = auxGraph.createEdge(dummy, sourceAux);
                                    Edge targetEdge = auxGraph.createEdge(dummy, targetAux);
                                    weights.setInt(sourceEdge, cost);
                                    weights.setInt(targetEdge, cost);
                                    // The port offsets are the x of getSourcePointRel(edge) and getTargetPointRel(edge), in the
                                    // same 2520 scale and rounded to the nearest unit. The
                                    // positive difference goes on the side that must be longer and
                                    // the other side gets 0. Example: 3.0 and 1.0 give 7560 on
                                    // targetEdge.
                                    double sourcePort = LENGTH_SCALE * graph.getSourcePointRel(edge).getX();
                                    double targetPort = LENGTH_SCALE * graph.getTargetPointRel(edge).getX();
                                    if (sourcePort > targetPort) {
                                        int length = (int) Math.rint(sourcePort - targetPort);
                                        minLengths.setInt(sourceEdge, 0);
                                        minLengths.setInt(targetEdge, length);
                                        if (guard != 0) {
                                            minLengths.setInt(sourceEdge, (int) Math.rint(targetPort - sourcePort));
                                            minLengths.setInt(targetEdge, 0);
                                        }
                                    } else {
                                        minLengths.setInt(sourceEdge, (int) Math.rint(targetPort - sourcePort));
                                        minLengths.setInt(targetEdge, 0);
                                    }
                                }
                            }
                            edge = edge.nextOutEdge();
                            if (guard != 0) {
                                break;
                            }
                        }
                        dummyCursor.next();
                        if (guard == 0) {
                            continue dummyLoop;
                        }
                        break;
                    }
                    Object marker = null;
                    int selector;
                    anchors: {
                        if (anchorFixedNodes && hasAnchors != 0) {
                            // One dummy pair per horizontally fixed node pulls its aux node to
                            // 2520*getCenterX(node) past anchorRoot. The root is shifted to 0 after
                            // solving, so the node lands at getCenterX(node). The weight anchorPullWeight exceeds any
                            // cost from edgeCosts, which is at most 16000 + 160 + 2.
                            anchorRoot = auxGraph.createNode();
                            int anchorPull = this.anchorPullWeight;
                            NodeCursor anchorCursor = graph.nodes();
                            do {
                                if (!anchorCursor.ok()) {
                                    break;
                                }
                                Node node = anchorCursor.node();
                                selector = isFixed(graph, layoutData, node, false) ? 1 : 0;
                                if (guard != 0) {
                                    break anchors;
                                }
                                if (selector != 0) {
                                    Node nodeAux = auxNodes[node.index()];
                                    Node dummy = auxGraph.createNode();
                                    Edge rootEdge = auxGraph.createEdge(dummy, anchorRoot);
                                    Edge nodeEdge = auxGraph.createEdge(dummy, nodeAux);
                                    weights.setInt(rootEdge, anchorPull);
                                    weights.setInt(nodeEdge, anchorPull);
                                    // Example: getCenterX(node) 10.0 requires 25200 from the dummy
                                    // to the node's aux node and 0 to anchorRoot.
                                    double target = LENGTH_SCALE * graph.getCenterX(node);
                                    double origin = 0.0;
                                    if (target > origin) {
                                        int length = (int) Math.rint(target - origin);
                                        minLengths.setInt(rootEdge, 0);
                                        minLengths.setInt(nodeEdge, length);
                                        if (guard != 0) {
                                            minLengths.setInt(rootEdge, (int) Math.rint(origin - target));
                                            minLengths.setInt(nodeEdge, 0);
                                        }
                                    } else {
                                        // For getCenterX(node) <= 0 the length goes on the root side, so
                                        // the node may lie that far before the root.
                                        minLengths.setInt(rootEdge, (int) Math.rint(origin - target));
                                        minLengths.setInt(nodeEdge, 0);
                                    }
                                }
                                anchorCursor.next();
                            } while (guard == 0);
                        }
                        selector = groupEdgeMode;
                    }
                    placement: {
                        singlePass: {
                            groupWeights: {
                                // In dominant mode, total sums every aux edge weight, counting 0
                                // as 1, and the group edges themselves count as 1. Each group edge
                                // then gets 2*total. Example: edge weights 0, 0, 40 and 40 give
                                // total 82, so each group edge gets 164.
                                if (selector == GROUP_EDGE_MODE_DOMINANT) {
                                    int total = 0;
                                    EdgeCursor auxCursor = auxGraph.edges();
                                    while (true) {
                                        int available = 0;
                                        int stage;
                                        if (auxCursor.ok()) {
                                            int edgeWeight = weights.getInt(auxCursor.edge());
                                            available = total;
                                            if (guard != 0) {
                                                stage = 1;
                                            } else {
                                                total = available + (edgeWeight == 0 ? 1 : edgeWeight);
                                                auxCursor.next();
                                                if (guard == 0) {
                                                    continue;
                                                }
                                                auxCursor = groupEdges.edges();
                                                stage = 0;
                                            }
                                        } else {
                                            auxCursor = groupEdges.edges();
                                            stage = 0;
                                        }
                                        while (true) {
                                            if (stage != 0) {
                                                if (available == 0) {
                                                    break groupWeights;
                                                }
                                                weights.setInt(auxCursor.edge(), 2 * total);
                                                auxCursor.next();
                                                if (guard != 0) {
                                                    break singlePass;
                                                }
                                                if (guard != 0) {
                                                    break;
                                                }
                                                stage = 0;
                                            } else {
                                                available = auxCursor.ok() ? 1 : 0;
                                                stage = 1;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // In every other mode, group edges get weight 1.
                                EdgeCursor auxCursor = groupEdges.edges();
                                while (auxCursor.ok()) {
                                    weights.setInt(auxCursor.edge(), 1);
                                    auxCursor.next();
                                    if (guard != 0) {
                                        break singlePass;
                                    }
                                    if (guard != 0) {
                                        break;
                                    }
                                }
                            }
                            if (twoWaySolve) {
                                // solve once, then once more on the reversed graph, and average both results
                                int[] firstSolution = new int[auxGraph.nodeCount()];
                                // This is evaluated left to right, timeLimit - now first and then +
                                // startTime. The default Long.MAX_VALUE therefore does not
                                // overflow while startTime <= now. The remainder is passed on as
                                // is.
                                long remaining = timeLimit - System.currentTimeMillis() + startTime;
                                // The solver writes one int per aux node into firstSolution, which
                                // is read back by aux node index(). The budget passed on is
                                // whatever remains of timeLimit.
                                TreeSolver.solve(auxGraph, ArrayWrappers.intMap(firstSolution), weights, minLengths, null, null, false, remaining);
                                if (anchorRoot != null) {
                                    // restoreAnchoredNodes edits firstSolution in place. The shift
                                    // -root makes anchorRoot read as 0.
                                    restoreAnchoredNodes(graph, layers, layoutData, -firstSolution[anchorRoot.index()], firstSolution, auxNodes);
                                }
                                int[] secondSolution = new int[auxGraph.nodeCount()];
                                // Reversing every aux edge and negating the solution afterwards
                                // solves the mirrored problem. Each cost pair is reversed a second
                                // time, back to its own direction, and its two minimum lengths are
                                // swapped, since the pair's edges are found as the dummy's
                                // incoming edges after the first reversal.
                                EdgeCursor auxCursor = auxGraph.edges();
                                while (auxCursor.ok()) {
                                    auxGraph.reverseEdge(auxCursor.edge());
                                    auxCursor.next();
                                    if (guard != 0) {
                                        break;
                                    }
                                }
                                int offset = 0;
                                reverse: while (true) {
                                    Node dummyTest;
                                    reverseStep: {
                                        if (offset < edgeDummies.length) {
                                            Node dummy = edgeDummies[offset];
                                            dummyTest = dummy;
                                            if (guard != 0) {
                                                break reverseStep;
                                            }
                                            if (dummyTest != null) {
                                                Edge firstEdge = dummy.firstInEdge();
                                                Edge secondEdge = firstEdge.nextInEdge();
                                                auxGraph.reverseEdge(firstEdge);
                                                auxGraph.reverseEdge(secondEdge);
                                                int length = minLengths.getInt(firstEdge);
                                                minLengths.setInt(firstEdge, minLengths.getInt(secondEdge));
                                                minLengths.setInt(secondEdge, length);
                                            }
                                            offset++;
                                            if (guard == 0) {
                                                continue;
                                            }
                                        }
                                        // The second solve gets only what remains after the first
                                        // solve and the first correction.
                                        long remainingSecond = timeLimit - System.currentTimeMillis() + startTime;
                                        TreeSolver.solve(auxGraph, ArrayWrappers.intMap(secondSolution), weights, minLengths, null, null, false,
                                                remainingSecond);
                                        offset = 0;
                                        while (offset < secondSolution.length) {
                                            // Negating maps the mirrored values back to the
                                            // original direction, so they can be added to
                                            // firstSolution.
                                            secondSolution[offset] = -secondSolution[offset];
                                            offset++;
                                            if (guard != 0) {
                                                break reverse;
                                            }
                                            if (guard != 0) {
                                                break;
                                            }
                                        }
                                        dummyTest = anchorRoot;
                                    }
                                    if (dummyTest != null) {
                                        // The mirrored solution is corrected with its own root
                                        // shift, independent of the first one.
                                        offset = -secondSolution[anchorRoot.index()];
                                        restoreAnchoredNodes(graph, layers, layoutData, offset, secondSolution, auxNodes);
                                    }
                                    break;
                                }
                                shiftChoice: {
                                    if (anchorRoot != null) {
                                        // This adds both root values because the placement below
                                        // adds both solutions and halves through the scale. The
                                        // root then lands at 0 and the fixed nodes at getCenterX(node).
                                        offset = -(firstSolution[anchorRoot.index()] + secondSolution[anchorRoot.index()]);
                                        if (guard == 0) {
                                            break shiftChoice;
                                        }
                                    }
                                    int minFirst = Integer.MAX_VALUE;
                                    int minSecond = Integer.MAX_VALUE;
                                    if (source.inDegree() > 0) {
                                        Edge edge = source.firstInEdge();
                                        while (true) {
                                            if (edge != null) {
                                                int index = edge.source().index();
                                                int length = minLengths.getInt(edge);
                                                // Without anchors, each solution is shifted so that
                                                // the tightest constraint from source ends exactly
                                                // at its minimum length. After the reversal,
                                                // source's edges are incoming, hence firstInEdge() and
                                                // source().
                                                minFirst = Math.min(minFirst, firstSolution[index] - length);
                                                minSecond = Math.min(minSecond, secondSolution[index] - length);
                                                edge = edge.nextInEdge();
                                                if (guard == 0) {
                                                    if (guard == 0) {
                                                        continue;
                                                    }
                                                    offset = -(minFirst + minSecond);
                                                }
                                            } else {
                                                offset = -(minFirst + minSecond);
                                            }
                                            if (guard != 0) {
                                                break;
                                            }
                                            break shiftChoice;
                                        }
                                    }
                                    offset = 0;
                                }
                                // scale is 1/5040, so the sum of two solutions is halved and
                                // divided by 2520 in one step. Example: 25200 and 25500 with
                                // offset -300 give 50400/5040 = 10.0.
                                double scale = 0.0001984126984126984;
                                NodeCursor placeCursor = graph.nodes();
                                while (placeCursor.ok()) {
                                    Node node = placeCursor.node();
                                    int index = auxNodes[node.index()].index();
                                    if (guard != 0) {
                                        break placement;
                                    }
                                    // When anchorRoot exists, horizontally fixed nodes keep
                                    // getCenterX(node); otherwise every node is moved.
                                    if (anchorRoot == null || !isFixed(graph, layoutData, node, false)) {
                                        graph.setCenter(node, (firstSolution[index] + secondSolution[index] + offset) * scale,
                                                graph.getCenterY(node));
                                    }
                                    placeCursor.next();
                                    if (guard != 0) {
                                        break;
                                    }
                                }
                                if (laneNodes != null) {
                                    // Lane borders in graph units. Lane 0 starts at source minus
                                    // its start inset. Each separator ends one lane and starts the
                                    // next. The last lane ends at sink plus its end inset, because
                                    // laneEnd still holds that inset.
                                    laneStart[0] = (firstSolution[source.index()] + secondSolution[source.index()] + offset)
                                            * scale - laneStart[0];
                                    int lane = 0;
                                    int reached;
                                    while (true) {
                                        if (lane < laneNodes.length) {
                                            int index = laneNodes[lane].index();
                                            laneEnd[lane] = (firstSolution[index] + secondSolution[index] + offset) * scale;
                                            reached = lane;
                                            if (guard != 0) {
                                                break;
                                            }
                                            if (reached > 0) {
                                                laneStart[lane] = laneEnd[lane - 1];
                                            }
                                            lane++;
                                            if (guard == 0) {
                                                continue;
                                            }
                                        }
                                        reached = laneNodes.length;
                                        break;
                                    }
                                    if (reached > 0) {
                                        laneStart[laneNodes.length] = laneEnd[laneNodes.length - 1];
                                    }
                                    laneEnd[laneNodes.length] += (firstSolution[sink.index()] + secondSolution[sink.index()]
                                            + offset) * scale;
                                }
                                break placement;
                            }
                        }
                        int[] solution = new int[auxGraph.nodeCount()];
                        long remaining = timeLimit - System.currentTimeMillis() + startTime;
                        TreeSolver.solve(auxGraph, ArrayWrappers.intMap(solution), weights, minLengths, null, null, false, remaining);
                        // scale is 1/2520 for a single solution, so 25200 becomes 10.0.
                        double scale = 0.0003968253968253968;
                        int offset;
                        shiftSingle: {
                            if (anchorRoot != null) {
                                // This shifts anchorRoot to 0, which puts the fixed nodes at
                                // getCenterX(node).
                                offset = -solution[anchorRoot.index()];
                                restoreAnchoredNodes(graph, layers, layoutData, offset, solution, auxNodes);
                                if (guard == 0) {
                                    break shiftSingle;
                                }
                            }
                            // Without anchors, the solution is shifted so that the tightest source
                            // constraint ends at 0. Example: targets at 30000 with length 25200
                            // and at 40000 with length 26000 give a minimum of 4800 and offset
                            // -4800. Without source edges the offset is 0.
                            int minOffset = Integer.MAX_VALUE;
                            if (source.outDegree() > 0) {
                                Edge edge = source.firstOutEdge();
                                while (edge != null) {
                                    int index = edge.target().index();
                                    int length = minLengths.getInt(edge);
                                    minOffset = Math.min(minOffset, solution[index] - length);
                                    edge = edge.nextOutEdge();
                                    if (guard != 0) {
                                        break placement;
                                    }
                                    if (guard != 0) {
                                        break;
                                    }
                                }
                                offset = -minOffset;
                                if (guard != 0) {
                                    offset = 0;
                                }
                            } else {
                                offset = 0;
                            }
                        }
                        NodeCursor placeCursor = graph.nodes();
                        endsLoop: while (true) {
                            endsStep: {
                                if (placeCursor.ok()) {
                                    Node node = placeCursor.node();
                                    if (guard != 0) {
                                        break endsStep;
                                    }
                                    if (anchorRoot == null || !isFixed(graph, layoutData, node, false)) {
                                        graph.setCenter(node, (offset + solution[auxNodes[node.index()].index()]) * scale, graph.getCenterY(node));
                                    }
                                    placeCursor.next();
                                    if (guard == 0) {
                                        continue;
                                    }
                                }
                                // Respreading runs after all first coordinates are written,
                                // because straightenEdges reads node bounds and edge end points.
                                if (isRespreadEdgeEnds()) {
                                    PointList edgeEnds = new PointList();
                                    NodeCursor endNodes = graph.nodes();
                                    while (true) {
                                        if (endNodes.ok()) {
                                            Node node = endNodes.node();
                                            // Each node gives an in side (false) and an out side
                                            // (true), both keyed by that side's degree. The sort
                                            // handles low-degree sides first.
                                            edgeEnds.add(new NodeSide(node, false, node.inDegree()));
                                            edgeEnds.add(new NodeSide(node, true, node.outDegree()));
                                            endNodes.next();
                                            if (guard != 0) {
                                                break;
                                            }
                                            if (guard == 0) {
                                                continue;
                                            }
                                        }
                                        edgeEnds.sort(new Comparator() {
                                            public int compare(Object first, Object second) {
                                                return Double.compare(((NodeSide) first).degree, ((NodeSide) second).degree);
                                            }
                                        });
                                        break;
                                    }
                                    PathCursor endCursor = edgeEnds.cursor();
                                    do {
                                        if (!endCursor.ok()) {
                                            break;
                                        }
                                        NodeSide end = (NodeSide) endCursor.current();
                                        straightenEdges(end.node, graph, this.currentLayoutData, 0.5, end.sourceSide);
                                        endCursor.next();
                                        if (guard != 0) {
                                            break endsLoop;
                                        }
                                    } while (guard == 0);
                                }
                            }
                            if (laneNodes != null) {
                                // The same lane border derivation as in the two-way path, with one
                                // solution and offset.
                                laneStart[0] = (solution[source.index()] + offset) * scale - laneStart[0];
                                int lane = 0;
                                int reached;
                                while (true) {
                                    if (lane < laneNodes.length) {
                                        laneEnd[lane] = (solution[laneNodes[lane].index()] + offset) * scale;
                                        reached = lane;
                                        if (guard != 0) {
                                            break;
                                        }
                                        if (reached > 0) {
                                            laneStart[lane] = laneEnd[lane - 1];
                                        }
                                        lane++;
                                        if (guard == 0) {
                                            continue;
                                        }
                                    }
                                    reached = laneNodes.length;
                                    break;
                                }
                                if (reached > 0) {
                                    laneStart[laneNodes.length] = laneEnd[laneNodes.length - 1];
                                }
                                laneEnd[laneNodes.length] += (solution[sink.index()] + offset) * scale;
                            }
                            break;
                        }
                    }
                    // Every node with a lane writes that lane's start and width, so a lane is
                    // written once per node in it, always with the same values.
                    if (laneNodes != null) {
                        int rowIndex = 0;
                        while (rowIndex < layers.size()) {
                            int position = 0;
                            if (guard != 0) {
                                return;
                            }
                            ListCell cell = layers.get(rowIndex).getPoints().firstCell();
                            while (true) {
                                if (cell != null) {
                                    Node node = (Node) cell.getValue();
                                    positions[node.index()] = position++;
                                    Lane lane = this.currentLayoutData.getNodeData(node).getLane();
                                    if (guard != 0) {
                                        break;
                                    }
                                    if (lane != null) {
                                        int laneIndex = lane.getIndex();
                                        lane.setStart(laneStart[laneIndex]);
                                        lane.setWidth(laneEnd[laneIndex] - laneStart[laneIndex]);
                                    }
                                    cell = cell.succ();
                                    if (guard == 0) {
                                        continue;
                                    }
                                }
                                rowIndex++;
                                break;
                            }
                            if (guard != 0) {
                                break;
                            }
                        }
                    }
                    // currentLayoutData and distanceProvider hold only during this call. getMinDistance and the comparators
                    // above read currentLayoutData.
                    this.currentLayoutData = null;
                    this.distanceProvider = null;
                    return;
                }
            }
        }
    }

    /**
     * Moves the anchored nodes back to their requested x positions and spreads the
     * displacement over the nodes between them.
     */
    private void restoreAnchoredNodes(GraphLayoutBase graph, Layer layers, PlacementContext layoutData, int shift, int[] coordinates,
            Node[] auxNodes) {
        int guard = LayoutConfig.state;
        // Nothing is corrected unless correctFixedNodes is set.
        if (!correctFixedNodes) {
            return;
        }
        // Works layer by layer on solver values. Only horizontally fixed nodes are targets, and
        // the nodes between and around them are moved along so that their order is kept.
        int layerIndex = 0;
        while (layerIndex < layers.size()) {
            LayerItem layer = layers.get(layerIndex);
            ListCell lastAnchor = null;
            int lastDelta = 0;
            ListCell cell = layer.getPoints().firstCell();
            int anchorTest;
            while (true) {
                if (cell != null) {
                    Node node = (Node) cell.getValue();
                    anchorTest = isFixed(graph, layoutData, node, false) ? 1 : 0;
                    if (guard != 0) {
                        break;
                    }
                    if (anchorTest != 0) {
                        // delta is how far, in 2520 units, the node's solved position lies from
                        // 2520*getCenterX(node). Example: centre x 10 gives 25200; with shift -100 and coordinate
                        // 25000, delta is 300.
                        int delta = (int) Math.rint(graph.getCenterX(node) * LENGTH_SCALE) - (shift + coordinates[auxNodes[node.index()].index()]);
                        update: {
                            // When this fixed node and the previous one both need no correction,
                            // nothing moves, and lastDelta stays 0.
                            if (delta != 0 || lastDelta != 0) {
                                spread: {
                                    // For the first fixed node of a layer, only a negative delta
                                    // moves the nodes before it. They all move by the same amount,
                                    // keeping their distances to it.
                                    if (lastAnchor == null) {
                                        if (delta >= 0) {
                                            break spread;
                                        }
                                        ListCell between = layer.getPoints().firstCell();
                                        do {
                                            if (between == cell) {
                                                break spread;
                                            }
                                            coordinates[auxNodes[((Node) between.getValue()).index()].index()] += delta;
                                            between = between.succ();
                                            if (guard != 0) {
                                                break update;
                                            }
                                        } while (guard == 0);
                                    }
                                    // When the correction shrinks from the previous fixed node to
                                    // this one, the nodes between are mapped linearly from the old
                                    // range onto the corrected one. Example: previous at 1000 with
                                    // lastDelta 200, this one at 3000 with delta -400: a node at
                                    // 2000 has ratio 0.5 and moves to 1200 + rint(0.5*1400) =
                                    // 1900.
                                    int change = delta - lastDelta;
                                    if (change < 0) {
                                        int steps = 1;
                                        int low = coordinates[auxNodes[((Node) lastAnchor.getValue()).index()].index()] - lastDelta;
                                        int high = coordinates[auxNodes[node.index()].index()];
                                        ListCell between = lastAnchor.succ();
                                        do {
                                            if (between == cell) {
                                                break spread;
                                            }
                                            Node inner = (Node) between.getValue();
                                            double ratio = (double) (coordinates[auxNodes[inner.index()].index()] - low) / (high - low);
                                            coordinates[auxNodes[inner.index()].index()] = low + lastDelta
                                                    + (int) Math.rint(ratio * (high + delta - (low + lastDelta)));
                                            between = between.succ();
                                            steps++;
                                            if (guard != 0) {
                                                break update;
                                            }
                                        } while (guard == 0);
                                    }
                                    // Otherwise, after a positive previous correction, the nodes
                                    // between move by lastDelta plus half the change. Example:
                                    // lastDelta 100 and delta 300 move them by 200. After a
                                    // correction of 0 or less they stay.
                                    if (lastDelta > 0) {
                                        int offset = lastDelta + change / 2;
                                        ListCell between = lastAnchor.succ();
                                        do {
                                            if (between == cell) {
                                                break;
                                            }
                                            coordinates[auxNodes[((Node) between.getValue()).index()].index()] += offset;
                                            between = between.succ();
                                            if (guard != 0) {
                                                break update;
                                            }
                                        } while (guard == 0);
                                    }
                                }
                                // The fixed node itself moves by delta, so shift plus its
                                // coordinate equals 2520*getCenterX(node), rounded.
                                coordinates[auxNodes[node.index()].index()] += delta;
                            }
                            lastDelta = delta;
                        }
                        lastAnchor = cell;
                    }
                    cell = cell.succ();
                    if (guard == 0) {
                        continue;
                    }
                }
                anchorTest = lastDelta;
                break;
            }
            trailing: {
                // After the layer's last fixed node, a positive last correction moves every
                // following node by the same amount.
                if (anchorTest > 0 && lastAnchor != null) {
                    ListCell between = lastAnchor.succ();
                    do {
                        if (between == null) {
                            break;
                        }
                        coordinates[auxNodes[((Node) between.getValue()).index()].index()] += lastDelta;
                        between = between.succ();
                        if (guard != 0) {
                            break trailing;
                        }
                    } while (guard == 0);
                }
                layerIndex++;
            }
            if (guard != 0) {
                return;
            }
        }
    }

    private void createAuxEdge(Node from, Node to, double minLength, double weight,
            Graph auxGraph, EdgeMap weights, EdgeMap minLengths) {
        // Math.rint rounds halves to even, so 0.5 becomes 0 and 1.5 becomes 2. Lane weights such
        // as 16000*0.5 = 8000 come out exact.
        createAuxEdge(from, to, minLength, (int) Math.rint(weight), auxGraph, weights, minLengths);
    }

    /**
     * Creates an edge in the auxiliary graph with the given weight and scaled minimum length.
     */
    private Edge createAuxEdge(Node from, Node to,
            double minLength, int weight, Graph auxGraph, EdgeMap weights, EdgeMap minLengths) {
        // A minimum of 0 or less is stored as 0. Positive ones round up, so any positive distance
        // keeps at least one unit: 0.001 gives ceil(2.52) = 3, and 50 gives 126000.
        Edge edge = auxGraph.createEdge(from, to);
        weights.setInt(edge, weight);
        if (minLength > 0.0) {
            minLengths.setInt(edge, (int) Math.ceil(LENGTH_SCALE * minLength));
            if (LayoutConfig.state == 0) {
                return edge;
            }
        }
        minLengths.setInt(edge, 0);
        return edge;
    }

    /**
     * Returns the minimum distance between two neighbouring nodes of a layer.
     */
    protected double getMinDistance(GraphLayoutBase graph, LayerItem layer, Node from,
            Node to) {
        // With correctFixedNodes set, two horizontally fixed nodes demand no distance, so their requested
        // positions are not pushed apart. currentLayoutData must be set.
        if (correctFixedNodes && from != null && to != null && isFixed(graph, currentLayoutData, from, false) && isFixed(graph, currentLayoutData, to, false)) {
            return 0.0;
        }
        if (distanceProvider != null) {
            // Callers pass null for a side that is a border rather than a node: source, sink, a
            // lane separator or a pending type 15 border.
            double distance = distanceProvider.getMinDistance(graph, layer, currentLayoutData, from, to);
            // A negative distance from distanceProvider, or a missing distanceProvider, counts as 0.
            if (distance >= 0.0) {
                return distance;
            }
        }
        return 0.0;
    }

    public boolean isReleaseAllEdges() {
        return releaseAllEdges;
    }

    public void setReleaseAllEdges(boolean enabled) {
        this.releaseAllEdges = enabled;
    }

    /**
     * Spreads the port offsets at both ends of the given edge across the node sides.
     */
    private void spreadPortOffsets(Edge edge, GraphLayoutBase graph, PlacementContext layoutData, double padding,
            boolean uniform) {
        int guard = LayoutConfig.state;
        // Nothing changes unless allowsPortMove(edgeData, false) accepts both end constraints, strong ones included.
        if (allowsPortMove(layoutData.getEdgeData(edge), false)) {
            // Ends at the source are sorted by their x at the source node. Ends before the first
            // one whose hasEdge(edge) is true go to before, the rest go to after. Matching ends
            // get relative x 0 and keep their relative y.
            PointList ends = collectSourceEnds(edge.source(), layoutData, graph);
            PointList before = new PointList();
            PointList after = new PointList();
            int passed = 0;
            Object pending = null;
            PathCursor cursor = ends.cursor();
            while (cursor.ok()) {
                EdgeEnd end = (EdgeEnd) cursor.current();
                if (guard != 0) {
                    return;
                }
                sorting: {
                    if (end.hasEdge(edge)) {
                        passed = 1;
                        end.setRelativePoint(new Point(0.0, end.getRelativePoint().y));
                        if (guard == 0) {
                            break sorting;
                        }
                    }
                    if (passed == 0) {
                        before.add(end);
                        if (guard != 0) {
                            after.add(end);
                        }
                    } else {
                        after.add(end);
                    }
                }
                cursor.next();
                if (guard != 0) {
                    break;
                }
            }
            double halfWidth = graph.getWidth(edge.source()) / 2.0;
            // step is half of getWidth(source) divided by (count + padding). Example: width 60 with two ends
            // before and one after, padding 0.5. Uniform gives 30/2.5 = 12 on both sides;
            // otherwise 12 before and 30/1.5 = 20 after.
            double step = halfWidth / ((uniform ? Math.max(before.size(), after.size()) : before.size()) + padding);
            double offset = 0.0;
            // before is reversed, so the offsets grow outward: the end nearest the edge gets
            // -step, the next -2*step.
            before.reverse();
            PathCursor beforeCursor = before.cursor();
            int count;
            while (true) {
                beforeLoop: {
                    if (beforeCursor.ok()) {
                        EdgeEnd end = (EdgeEnd) beforeCursor.current();
                        offset -= step;
                        end.setRelativePoint(new Point(offset, end.getRelativePoint().y));
                        beforeCursor.next();
                        if (guard != 0) {
                            break beforeLoop;
                        }
                        if (guard == 0) {
                            continue;
                        }
                    }
                    if (uniform) {
                        count = Math.max(before.size(), after.size());
                        break;
                    }
                }
                count = after.size();
                break;
            }
            int afterCount = count;
            double afterStep = halfWidth / (afterCount + padding);
            double afterOffset = 0.0;
            PathCursor afterCursor = after.cursor();
            while (true) {
                if (afterCursor.ok()) {
                    EdgeEnd end = (EdgeEnd) afterCursor.current();
                    afterOffset += afterStep;
                    end.setRelativePoint(new Point(afterOffset, end.getRelativePoint().y));
                    afterCursor.next();
                    if (guard != 0) {
                        break;
                    }
                    if (guard == 0) {
                        continue;
                    }
                }
                // The same split and spacing are then applied at the target node, on the opposite
                // relative points.
                ends = collectTargetEnds(edge.target(), layoutData, graph);
                break;
            }
            PointList targetBefore = new EdgeList();
            PointList targetAfter = new EdgeList();
            int targetPassed = 0;
            Object targetPending = null;
            PathCursor targetCursor = ends.cursor();
            while (targetCursor.ok()) {
                EdgeEnd end = (EdgeEnd) targetCursor.current();
                if (guard != 0) {
                    return;
                }
                targetSorting: {
                    if (end.hasEdge(edge)) {
                        targetPassed = 1;
                        end.setOppositeRelativePoint(new Point(0.0, end.getOppositeRelativePoint().y));
                        if (guard == 0) {
                            break targetSorting;
                        }
                    }
                    if (targetPassed == 0) {
                        targetBefore.add(end);
                        if (guard != 0) {
                            targetAfter.add(end);
                        }
                    } else {
                        targetAfter.add(end);
                    }
                }
                targetCursor.next();
                if (guard != 0) {
                    break;
                }
            }
            // The step here uses the target node's width. Example: width 40, uniform, sides of 1
            // and 3 ends, padding 0.5: step 20/3.5, about 5.71.
            double targetHalfWidth = graph.getWidth(edge.target()) / 2.0;
            double targetStep = targetHalfWidth
                    / ((uniform ? Math.max(targetBefore.size(), targetAfter.size()) : targetBefore.size()) + padding);
            double targetOffset = 0.0;
            targetBefore.reverse();
            PathCursor targetBeforeCursor = targetBefore.cursor();
            int targetCount;
            while (true) {
                targetBeforeLoop: {
                    if (targetBeforeCursor.ok()) {
                        EdgeEnd end = (EdgeEnd) targetBeforeCursor.current();
                        targetOffset -= targetStep;
                        end.setOppositeRelativePoint(new Point(targetOffset, end.getOppositeRelativePoint().y));
                        targetBeforeCursor.next();
                        if (guard != 0) {
                            break targetBeforeLoop;
                        }
                        if (guard == 0) {
                            continue;
                        }
                    }
                    if (uniform) {
                        targetCount = Math.max(targetBefore.size(), targetAfter.size());
                        break;
                    }
                }
                targetCount = targetAfter.size();
                break;
            }
            int targetAfterCount = targetCount;
            double targetAfterStep = targetHalfWidth / (targetAfterCount + padding);
            double targetAfterOffset = 0.0;
            PathCursor targetAfterCursor = targetAfter.cursor();
            do {
                if (!targetAfterCursor.ok()) {
                    return;
                }
                EdgeEnd end = (EdgeEnd) targetAfterCursor.current();
                targetAfterOffset += targetAfterStep;
                end.setOppositeRelativePoint(new Point(targetAfterOffset, end.getOppositeRelativePoint().y));
                targetAfterCursor.next();
            } while (guard == 0);
            return;
        }
    }

    /**
     * Straightens the edges at one side of the node and distributes the remaining edge
     * ends between them.
     */
    private void straightenEdges(Node node, GraphLayoutBase graph, PlacementContext layoutData, double padding,
            boolean sourceSide) {
        int guard = LayoutConfig.state;
        // left and right are the node's horizontal bounds. lastFixed starts at left, so the first
        // end moved straight must lie more than 3*(ends waiting + 1) right of the node's left
        // side.
        double left = graph.getX(node);
        double right = left + graph.getWidth(node);
        if (sourceSide) {
            PointList ends = collectSourceEnds(node, layoutData, graph);
            PointList fixedEnds = new PointList();
            double lastFixed = left;
            PointList groups = new PointList();
            PointList group = new PointList();
            int remainingCount = ends.size();
            PathCursor cursor = ends.cursor();
            while (true) {
                boolean clear;
                if (cursor.ok()) {
                    EdgeEnd end = (EdgeEnd) cursor.current();
                    remainingCount--;
                    // An end is moved straight when canStraighten passes and there is room on both
                    // sides. Example: node spanning 0..100, no ends waiting and two after: an
                    // opposite x of 40 passes, since 40 > 3 and 60 > 9, and its own point moves to
                    // x 40.
                    double xPos = end.getOppositePoint().x;
                    clear = canStraighten(end, graph, true);
                    if (guard == 0) {
                        if (clear && xPos > lastFixed && xPos - lastFixed > MIN_END_GAP * (group.size() + 1)
                                && right - xPos > MIN_END_GAP * (remainingCount + 1)) {
                            lastFixed = end.getOppositePoint().x;
                            end.setPoint(new Point(lastFixed, end.getPoint().y));
                            fixedEnds.add(end);
                            // Each straightened end closes the group of ends waiting before it.
                            // groups.get(i) holds the ends before straightened end i, and the
                            // group added last holds the ends after the last one.
                            groups.add(group);
                            group = new PointList();
                            if (guard != 0) {
                                group.add(end);
                            }
                        } else {
                            group.add(end);
                        }
                        cursor.next();
                        if (guard == 0) {
                            continue;
                        }
                        clear = fixedEnds.isEmpty();
                    }
                } else {
                    clear = fixedEnds.isEmpty();
                }
                // If no end could be moved straight, nothing changes. Otherwise the remaining ends
                // are spread between the straightened ones with non-uniform steps.
                if (!clear) {
                    groups.add(group);
                    distributeGroups((EdgeEnd[]) fixedEnds.toArray(new EdgeEnd[fixedEnds.size()]), groups, graph, true, padding, false);
                    if (guard != 0) {
                        break;
                    }
                }
                return;
            }
        }
        // For in-edge ends, getPoint() is the far end and getOppositePoint() the end at this node,
        // so the roles of the source side swap.
        PointList ends = collectTargetEnds(node, layoutData, graph);
        PointList fixedEnds = new PointList();
        double lastFixed = left;
        PointList groups = new PointList();
        PointList group = new EdgeList();
        int remainingCount = ends.size();
        PathCursor cursor = ends.cursor();
        boolean clear;
        while (true) {
            if (cursor.ok()) {
                EdgeEnd end = (EdgeEnd) cursor.current();
                remainingCount--;
                double xPos = end.getPoint().x;
                clear = canStraighten(end, graph, false);
                if (guard != 0) {
                    break;
                }
                if (clear && xPos > lastFixed && xPos - lastFixed > MIN_END_GAP * (group.size() + 1)
                        && right - xPos > MIN_END_GAP * (remainingCount + 1)) {
                    lastFixed = end.getPoint().x;
                    end.setOppositePoint(new Point(lastFixed, end.getOppositePoint().y));
                    fixedEnds.add(end);
                    groups.add(group);
                    group = new PointList();
                    if (guard != 0) {
                        group.add(end);
                    }
                } else {
                    group.add(end);
                }
                cursor.next();
                if (guard == 0) {
                    continue;
                }
            }
            clear = fixedEnds.isEmpty();
            break;
        }
        if (!clear) {
            groups.add(group);
            distributeGroups((EdgeEnd[]) fixedEnds.toArray(new EdgeEnd[fixedEnds.size()]), groups, graph, false, padding, false);
        }
    }

    /**
     * Checks whether the opposite end of the edge lies within the horizontal extent of
     * the node and its port constraint allows straightening.
     */
    private static boolean canStraighten(EdgeEnd end, GraphLayoutBase graph, boolean sourceSide) {
        if (sourceSide) {
            // The straight position must lie strictly inside the node's box, so an end exactly on
            // the box border is never moved.
            Rectangle2 box = graph.getNodeBounds(end.getNode());
            double xPos = end.getOppositePoint().x;
            return (end.getConstraint() == null || !end.getConstraint().isStrong() && end.getConstraint().isSouth()) && xPos > box.getX()
                    && xPos < box.getX() + box.getWidth();
        }
        Rectangle2 box = graph.getNodeBounds(end.getOppositeNode());
        double xPos = end.getPoint().x;
        return (end.getOppositeConstraint() == null || !end.getOppositeConstraint().isStrong() && end.getOppositeConstraint().isNorth()) && xPos > box.getX()
                && xPos < box.getX() + box.getWidth();
    }

    /**
     * Distributes the edge ends of each group evenly between the fixed edge ends that
     * enclose the group.
     */
    private void distributeGroups(EdgeEnd[] fixedEnds, PointList groups, GraphLayoutBase graph,
            boolean sourceSide, double padding, boolean uniform) {
        int guard = LayoutConfig.state;
        if (fixedEnds != null && fixedEnds.length != 0) {
            // maxGroup is the largest group size and serves as the slot count for every group when
            // uniform is set. straightenEdges always passes false.
            int maxGroup = 0;
            PathCursor groupCursor;
            counting: {
                if (uniform) {
                    groupCursor = groups.cursor();
                    do {
                        if (!groupCursor.ok()) {
                            break;
                        }
                        maxGroup = Math.max(maxGroup, ((PointList) groupCursor.current()).size());
                        groupCursor.next();
                        if (guard != 0) {
                            break counting;
                        }
                    } while (guard == 0);
                }
                groupCursor = groups.cursor();
            }
            // previousPos starts at the left x of the node on this side of the first fixed end.
            double previousPos = sourceSide ? graph.getX(fixedEnds[0].getNode()) : graph.getX(fixedEnds[0].getOppositeNode());
            int endIndex = 0;
            while (true) {
                int test = endIndex;
                groupLoop: while (true) {
                    Object currentItem;
                    if (test < fixedEnds.length) {
                        currentItem = fixedEnds[endIndex];
                        if (guard == 0) {
                            Object fixedEnd = currentItem;
                            double nextPos = sourceSide ? ((EdgeEnd) fixedEnd).getPoint().x : ((EdgeEnd) fixedEnd).getOppositePoint().x;
                            PointList group = (PointList) groupCursor.current();
                            if (!group.isEmpty()) {
                                int slots = uniform ? maxGroup : group.size();
                                // The first group shares the gap after the node's left x using padding.
                                // Groups between fixed ends divide by slots + 1, so neither
                                // neighbour is hit. Example: left x 0, first fixed at 30, two ends,
                                // padding 0.5: step 12, ends at 18 and 6. Between 30 and 60, two
                                // ends go to 50 and 40.
                                double step = (nextPos - previousPos) / (endIndex == 0 ? slots + padding : slots + 1);
                                // The group is reversed so that ends are placed from the fixed end
                                // backwards, keeping their sorted order.
                                group.reverse();
                                double pos = nextPos;
                                PathCursor cursor = group.cursor();
                                do {
                                    if (!cursor.ok()) {
                                        break;
                                    }
                                    EdgeEnd end = (EdgeEnd) cursor.current();
                                    pos -= step;
                                    test = sourceSide ? 1 : 0;
                                    if (guard != 0) {
                                        continue groupLoop;
                                    }
                                    setting: {
                                        if (test != 0) {
                                            end.setPoint(new Point(pos, end.getPoint().y));
                                            if (guard == 0) {
                                                break setting;
                                            }
                                        }
                                        end.setOppositePoint(new Point(pos, end.getOppositePoint().y));
                                    }
                                    cursor.next();
                                } while (guard == 0);
                            }
                            previousPos = nextPos;
                            groupCursor.next();
                            endIndex++;
                            if (guard == 0) {
                                break;
                            }
                            currentItem = groupCursor.current();
                        }
                    } else {
                        currentItem = groupCursor.current();
                    }
                    PointList group = (PointList) currentItem;
                    if (!group.isEmpty()) {
                        EdgeEnd last = fixedEnds[fixedEnds.length - 1];
                        // The trailing group spreads from the last fixed end up to left x + width of that
                        // end's node.
                        double step = ((sourceSide ? graph.getX(last.getNode()) + graph.getWidth(last.getNode())
                                : graph.getX(last.getOppositeNode()) + graph.getWidth(last.getOppositeNode())) - previousPos)
                                / ((uniform ? maxGroup : group.size()) + padding);
                        // Example: last fixed end at 60 on a node from 0 to 100, two ends, padding
                        // 0.5: step 40/2.5 = 16, so the ends go to 76 and 92.
                        double pos = previousPos;
                        PathCursor cursor = group.cursor();
                        do {
                            if (!cursor.ok()) {
                                return;
                            }
                            EdgeEnd end = (EdgeEnd) cursor.current();
                            pos += step;
                            setting: {
                                if (sourceSide) {
                                    end.setPoint(new Point(pos, end.getPoint().y));
                                    if (guard == 0) {
                                        break setting;
                                    }
                                }
                                end.setOppositePoint(new Point(pos, end.getOppositePoint().y));
                            }
                            cursor.next();
                        } while (guard == 0);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Checks whether the port constraints at both ends of the edge allow moving the ports.
     */
    private static boolean allowsPortMove(PlacementEdgeInfo edgeData, boolean ignoreStrong) {
        // A null constraint counts as movable. Otherwise it must allow the side, isSouth() at the
        // source and isNorth() at the target, and it must not be isStrong() unless ignoreStrong is set.
        return (edgeData.getStart() == null || (!edgeData.getStart().isStrong() || ignoreStrong) && edgeData.getStart().isSouth())
                && (edgeData.getEnd() == null || (!edgeData.getEnd().isStrong() || ignoreStrong) && edgeData.getEnd().isNorth());
    }

    /**
     * Collects the movable edge ends at the source side of the node, sorted by x.
     */
    private PointList collectSourceEnds(Node node, PlacementContext layoutData,
            GraphLayoutBase graph) {
        int guard = LayoutConfig.state;
        PointList ends = new PointList();
        // Own edges with an isStrong() getStart() are skipped. Same-layer connections join when their
        // constraint's getSide() is 2, as reversed views when this node is the target.
        EdgeCursor edgeCursor = node.outEdges();
        PlacementContext data;
        while (true) {
            if (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                data = layoutData;
                if (guard != 0) {
                    break;
                }
                PlacementEdgeInfo edgeData = data.getEdgeData(edge);
                if (edgeData.getStart() == null || !edgeData.getStart().isStrong()) {
                    ends.add(new EdgeEnd(edge, graph, layoutData, false));
                }
                edgeCursor.next();
                if (guard == 0) {
                    continue;
                }
            }
            data = layoutData;
            break;
        }
        PlacementNodeInfo nodeData = data.getNodeData(node);
        if (nodeData.sameLayerEdgeCount() > 0) {
            ListCell cell = (ListCell) nodeData.sameLayerEdges();
            do {
                if (cell == null) {
                    break;
                }
                Edge edge = (Edge) cell.getValue();
                PlacementEdgeInfo edgeData = layoutData.getEdgeData(edge);
                if (guard != 0) {
                    return ends;
                }
                adding: {
                    if (edge.source() == node && edgeData.getStart() != null && edgeData.getStart().getSide() == 2) {
                        ends.add(new EdgeEnd(edge, graph, layoutData, false));
                        if (guard == 0) {
                            break adding;
                        }
                    }
                    if (edge.target() == node && edgeData.getEnd() != null && edgeData.getEnd().getSide() == 2) {
                        ends.add(new EdgeEnd(edge, graph, layoutData, true));
                    }
                }
                cell = cell.succ();
            } while (guard == 0);
        }
        // Sorted ascending by the getPoint() x, which is what the straightening scan expects.
        ends.sort(new Comparator() {
            public int compare(Object first, Object second) {
                EdgeEnd firstEnd = (EdgeEnd) first;
                EdgeEnd secondEnd = (EdgeEnd) second;
                return Double.compare(firstEnd.getPoint().x, secondEnd.getPoint().x);
            }
        });
        return ends;
    }

    /**
     * Collects the movable edge ends at the target side of the node, sorted by x.
     */
    private PointList collectTargetEnds(Node node, PlacementContext layoutData,
            GraphLayoutBase graph) {
        int guard = LayoutConfig.state;
        PointList ends = new EdgeList();
        // This mirrors the source side, with getSide() 1 for connections.
        EdgeCursor edgeCursor = node.inEdges();
        PlacementContext data;
        while (true) {
            if (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                data = layoutData;
                if (guard != 0) {
                    break;
                }
                PlacementEdgeInfo edgeData = data.getEdgeData(edge);
                if (edgeData.getEnd() == null || !edgeData.getEnd().isStrong()) {
                    ends.add(new EdgeEnd(edge, graph, layoutData, false));
                }
                edgeCursor.next();
                if (guard == 0) {
                    continue;
                }
            }
            data = layoutData;
            break;
        }
        PlacementNodeInfo nodeData = data.getNodeData(node);
        if (nodeData.sameLayerEdgeCount() > 0) {
            ListCell cell = (ListCell) nodeData.sameLayerEdges();
            do {
                if (cell == null) {
                    break;
                }
                Edge edge = (Edge) cell.getValue();
                PlacementEdgeInfo edgeData = layoutData.getEdgeData(edge);
                if (guard != 0) {
                    return ends;
                }
                adding: {
                    if (edge.target() == node && edgeData.getEnd() != null && edgeData.getEnd().getSide() == 1) {
                        ends.add(new EdgeEnd(edge, graph, layoutData, false));
                        if (guard == 0) {
                            break adding;
                        }
                    }
                    if (edge.source() == node && edgeData.getStart() != null && edgeData.getStart().getSide() == 1) {
                        ends.add(new EdgeEnd(edge, graph, layoutData, true));
                    }
                }
                cell = cell.succ();
            } while (guard == 0);
        }
        // Both collectors sort by the x where the edge meets this node. For in-edges and reversed
        // same-layer ends that is the opposite point.
        ends.sort(new Comparator() {
            public int compare(Object first, Object second) {
                EdgeEnd firstEnd = (EdgeEnd) first;
                EdgeEnd secondEnd = (EdgeEnd) second;
                return Double.compare(firstEnd.getOppositePoint().x, secondEnd.getOppositePoint().x);
            }
        });
        return ends;
    }

    /**
     * Selects, per layer, a set of non-crossing edges to be aligned and flags them.
     */
    private void selectAlignedEdges(GraphLayoutBase graph, Layer layers, PlacementContext layoutData, EdgeMap edgeFlags,
            DataProvider alignData) {
        int guard = LayoutConfig.state;
        // positions holds each node's index within its layer. It is filled before that node's
        // in-edges are read, so source positions come from nodes already scanned.
        int[] positions = new int[graph.nodeCount()];
        int layerCount = layers.size();
        int position = 0;
        // layers.get(0) is read before any check, so at least one layer must exist.
        PathCursor firstNodes = layers.get(0).getPoints().nodes();
        while (firstNodes.ok()) {
            positions[firstNodes.node().index()] = position++;
            firstNodes.next();
            if (guard != 0) {
                break;
            }
        }
        int layerIndex = 1;
        while (layerIndex < layerCount) {
            PointList candidates = new PointList();
            int layerPosition = 0;
            PathCursor nodes = layers.get(layerIndex).getPoints().nodes();
            nodeLoop: while (true) {
                int hasNext = nodes.ok() ? 1 : 0;
                edgeLoop: while (true) {
                    if (hasNext != 0) {
                        Node node = nodes.node();
                        positions[node.index()] = layerPosition++;
                        if (guard != 0) {
                            break;
                        }
                        EdgeCursor edgeCursor = node.inEdges();
                        while (edgeCursor.ok()) {
                            Edge edge = edgeCursor.edge();
                            PlacementEdgeInfo edgeData = layoutData.getEdgeData(edge);
                            // Every in-edge from layer 1 on is reset to false first, and only
                            // edges picked by flagNonConflicting end as true.
                            edgeFlags.setBool(edge, false);
                            double weight = getAlignmentWeight(graph, edge, layoutData, alignData);
                            hasNext = weight > 0.0 ? 1 : weight == 0.0 ? 0 : -1;
                            if (guard != 0) {
                                continue edgeLoop;
                            }
                            // A candidate needs a positive weight and ports that may move, with
                            // strength ignored. Each layer's candidates are resolved on their own,
                            // after all of that layer's nodes are scanned.
                            if (hasNext > 0 && allowsPortMove(edgeData, true)) {
                                candidates.add(new AlignmentCandidate(positions[edge.source().index()], positions[edge.target().index()], edge, weight));
                            }
                            edgeCursor.next();
                            if (guard != 0) {
                                break;
                            }
                        }
                        nodes.next();
                        if (guard == 0) {
                            continue nodeLoop;
                        }
                    }
                    flagNonConflicting(candidates, edgeFlags);
                    layerIndex++;
                    break;
                }
                if (guard != 0) {
                    return;
                }
                break;
            }
        }
    }

    /**
     * Returns the alignment weight of the edge.
     */
    private int getAlignmentWeight(GraphLayoutBase graph, Edge edge, PlacementContext layoutData,
            DataProvider alignData) {
        PlacementEdgeInfo edgeData = layoutData.getEdgeData(edge);
        // Group data is read for the getAnchor() original edge when the edge derives from one.
        Edge origin = edgeData.getAnchor() != null ? edgeData.getAnchor() : edge;
        DataProvider groupData = graph.getDataProvider(LayoutKeys.GROUP_KEY);
        // alignedWithSource is 1 when the alignment data names this edge's source for its target,
        // which adds 1. Example: a group value of 3 and aligned gives 4. Without group data,
        // aligned gives 1 and not aligned gives 0.
        int alignedWithSource = alignData != null && alignData.get(edge.target()) == edge.source() ? 1 : 0;
        if (groupData != null) {
            return groupData.getInt(origin) + (alignedWithSource != 0 ? 1 : 0);
        }
        if (alignedWithSource != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Greedily picks the heaviest candidates that do not conflict with each other and
     * flags their edges.
     */
    private void flagNonConflicting(PointList candidates, EdgeMap edgeFlags) {
        int guard = LayoutConfig.state;
        // conflicts has one node per candidate and one edge per conflicting pair, and owners maps
        // each node back to its candidate.
        Graph conflicts = new Graph();
        NodeMap owners = ArrayWrappers.newNodeMap();
        PathCursor cursor = candidates.cursor();
        while (cursor.ok()) {
            AlignmentCandidate candidate = (AlignmentCandidate) cursor.current();
            candidate.conflictNode = conflicts.createNode();
            owners.set(candidate.conflictNode, candidate);
            cursor.next();
            if (guard != 0) {
                break;
            }
        }
        // sorted is a copy ordered by target position, so the inner scan can stop at the first
        // larger target.
        PointList sorted = new PointList(candidates);
        sorted.sort(new TargetPositionComparator());
        PathCursor outerCursor = candidates.cursor();
        AlignmentCandidate picked;
        conflictLoop: while (true) {
            PointList ordering;
            if (outerCursor.ok()) {
                AlignmentCandidate current = (AlignmentCandidate) outerCursor.current();
                ordering = sorted;
                if (guard == 0) {
                    PathCursor innerCursor = ordering.cursor();
                    while (innerCursor.ok()) {
                        AlignmentCandidate other = (AlignmentCandidate) innerCursor.current();
                        picked = other;
                        if (guard != 0) {
                            break conflictLoop;
                        }
                        if (picked != current) {
                            // Only candidates whose target position is at most the current one are
                            // compared. Each pair is still seen, and the getEdgeTo check stops a second edge
                            // for equal targets.
                            if (other.targetPosition > current.targetPosition) {
                                break;
                            }
                            if (inConflict(current, other) && other.conflictNode.getEdgeTo(current.conflictNode) == null) {
                                conflicts.createEdge(current.conflictNode, other.conflictNode);
                            }
                        }
                        innerCursor.next();
                        if (guard != 0) {
                            break;
                        }
                    }
                    outerCursor.next();
                    if (guard == 0) {
                        continue;
                    }
                    ordering = sorted;
                }
            } else {
                ordering = sorted;
            }
            // The list is re-sorted by descending weight, so pollBest takes candidates in that order.
            ordering.sort(new DescendingWeightComparator());
            // pollBest reads sorted, which is now in descending weight order.
            picked = pollBest(sorted);
            break;
        }
        AlignmentCandidate best = picked;
        // Each pick flags its edge and removes all conflicting candidates, whose conflictNode becomes null
        // so pollBest skips them. Removing them lowers the conflict counts of the rest.
        while (best != null) {
            edgeFlags.setBool(best.edge, true);
            NodeCursor neighbours = best.conflictNode.neighbors();
            while (true) {
                if (neighbours.ok()) {
                    AlignmentCandidate neighbour = (AlignmentCandidate) owners.get(neighbours.node());
                    conflicts.removeNode(neighbour.conflictNode);
                    neighbour.conflictNode = null;
                    neighbours.next();
                    if (guard != 0) {
                        break;
                    }
                    if (guard == 0) {
                        continue;
                    }
                }
                conflicts.removeNode(best.conflictNode);
                best = pollBest(sorted);
                break;
            }
            if (guard != 0) {
                return;
            }
        }
    }

    /**
     * Removes and returns the remaining candidate with the highest weight and fewest
     * conflicts, or null if none remains.
     */
    private AlignmentCandidate pollBest(PointList candidates) {
        int guard = LayoutConfig.state;
        // Because the list is in descending weight order, the first remaining candidate sets
        // bestWeight. A later one replaces it only with equal weight and strictly fewer conflicts,
        // so ties go to the earlier one.
        double bestWeight = -Double.MAX_VALUE;
        int fewestConflicts = Integer.MAX_VALUE;
        ListCell bestCell = null;
        ListCell cell = candidates.firstCell();
        Object value;
        while (true) {
            scan: {
                if (cell != null) {
                    AlignmentCandidate candidate = (AlignmentCandidate) cell.getValue();
                    value = candidate.conflictNode;
                    if (guard != 0) {
                        break;
                    }
                    if (value != null) {
                        if (!(candidate.weight >= bestWeight)) {
                            break scan;
                        }
                        if (candidate.conflictNode.degree() < fewestConflicts) {
                            bestWeight = candidate.weight;
                            fewestConflicts = candidate.conflictNode.degree();
                            bestCell = cell;
                        }
                    }
                    cell = cell.succ();
                    if (guard == 0) {
                        continue;
                    }
                }
            }
            if (bestCell == null) {
                return null;
            }
            // The chosen candidate leaves the list; removed conflicting ones stay in it with conflictNode
            // null.
            value = candidates.removeCell(bestCell);
            break;
        }
        return (AlignmentCandidate) value;
    }

    /**
     * Checks whether the two candidates share an end or cross each other.
     */
    private static boolean inConflict(AlignmentCandidate first, AlignmentCandidate second) {
        // Sharing a source or target position counts as a conflict. Example: (1, 3) and (2, 2)
        // cross, since 1 < 2 but 3 > 2, while (1, 2) and (2, 3) do not.
        if ((first.sourcePosition != second.sourcePosition && first.targetPosition != second.targetPosition ? 0 : 1) != 0) {
            return true;
        }
        return first.sourcePosition > second.sourcePosition && first.targetPosition < second.targetPosition || first.sourcePosition < second.sourcePosition && first.targetPosition > second.targetPosition;
    }

    /** Orders candidates by descending weight. */
    private static class DescendingWeightComparator implements Comparator {
        private DescendingWeightComparator() {}

        public int compare(Object first, Object second) {
            AlignmentCandidate firstCandidate = (AlignmentCandidate) first;
            // The arguments of Double.compare are swapped to give descending order.
            return Double.compare(((AlignmentCandidate) second).weight, firstCandidate.weight);
        }
    }

    /** Orders candidates by ascending target position. */
    private static class TargetPositionComparator implements Comparator {
        private TargetPositionComparator() {}

        public int compare(Object first, Object second) {
            AlignmentCandidate firstCandidate = (AlignmentCandidate) first;
            AlignmentCandidate secondCandidate = (AlignmentCandidate) second;
            return Double.compare(firstCandidate.targetPosition, secondCandidate.targetPosition);
        }
    }

    /**
     * Alignment candidate: its source and target positions, its weight, its
     * edge, and its node in the conflict graph, or null once it has been removed.
     */
    static class AlignmentCandidate {
        int sourcePosition;
        int targetPosition;
        double weight;
        EdgeList edges;
        Edge edge;
        Node conflictNode;

        AlignmentCandidate(int sourcePosition, int targetPosition, Edge edge, double weight) {
            this.sourcePosition = sourcePosition;
            this.targetPosition = targetPosition;
            edges = new EdgeList();
            this.edge = edge;
            this.weight = weight;
        }
    }

    /** An edge seen from one of its end nodes; reversed views swap source and target. */
    private static class EdgeEnd {
        private Edge edge;
        private Direction constraint;
        private Direction oppositeConstraint;
        private GraphLayoutBase graph;
        private boolean reversed;

        /**
         * A reversed view belongs to the edge's target, so it takes getEnd() as its own constraint
         * and getStart() as the opposite one.
         */
        private EdgeEnd(Edge edge, GraphLayoutBase graph, PlacementContext layoutData, boolean reversed) {
            this.edge = edge;
            this.graph = graph;
            PlacementEdgeInfo edgeData = layoutData.getEdgeData(edge);
            constraint = reversed ? edgeData.getEnd() : edgeData.getStart();
            oppositeConstraint = reversed ? edgeData.getStart() : edgeData.getEnd();
            this.reversed = reversed;
        }

        public Node getNode() {
            if (reversed) {
                return edge.target();
            }
            return edge.source();
        }

        public Node getOppositeNode() {
            if (!reversed) {
                return edge.target();
            }
            return edge.source();
        }

        public Direction getConstraint() {
            return constraint;
        }

        public Direction getOppositeConstraint() {
            return oppositeConstraint;
        }

        public Edge getEdge() {
            return edge;
        }

        public boolean hasEdge(Edge edge) {
            return edge.equals(edge);
        }

        public Point getPoint() {
            if (reversed) {
                return graph.getTargetPoint(edge);
            }
            return graph.getSourcePoint(edge);
        }

        /**
         * Writes the target point for reversed views and the source point otherwise, matching
         * getPoint().
         */
        public void setPoint(Point point) {
            if (reversed) {
                graph.setTargetPoint(edge, point);
                if (LayoutConfig.state == 0) {
                    return;
                }
            }
            graph.setSourcePoint(edge, point);
        }

        public Point getOppositePoint() {
            if (!reversed) {
                return graph.getTargetPoint(edge);
            }
            return graph.getSourcePoint(edge);
        }

        public void setOppositePoint(Point point) {
            if (!reversed) {
                graph.setTargetPoint(edge, point);
                if (LayoutConfig.state == 0) {
                    return;
                }
            }
            graph.setSourcePoint(edge, point);
        }

        public Point getRelativePoint() {
            if (reversed) {
                return graph.getTargetPointRel(edge);
            }
            return graph.getSourcePointRel(edge);
        }

        public void setRelativePoint(Point point) {
            if (reversed) {
                graph.setTargetPointRel(edge, point);
                if (LayoutConfig.state == 0) {
                    return;
                }
            }
            graph.setSourcePointRel(edge, point);
        }

        public Point getOppositeRelativePoint() {
            if (!reversed) {
                return graph.getTargetPointRel(edge);
            }
            return graph.getSourcePointRel(edge);
        }

        public void setOppositeRelativePoint(Point point) {
            if (!reversed) {
                graph.setTargetPointRel(edge, point);
                if (LayoutConfig.state == 0) {
                    return;
                }
            }
            graph.setSourcePointRel(edge, point);
        }
    }

    /**
     * One side of a node for the final respreading: sourceSide is true for the out side, and degree is the
     * edge count used for sorting.
     */
    private static class NodeSide {
        Node node;
        boolean sourceSide;
        int degree;

        private NodeSide(Node node, boolean sourceSide, int degree) {
            this.node = node;
            this.sourceSide = sourceSide;
            this.degree = degree;
        }
    }
}
