/*
 * Arranges a graph as one or more circles of nodes and places those circles relative to each
 * other. With layout style 3 the inner layouter treats the whole graph as one circle. Otherwise a
 * LayoutState groups the nodes, and layoutCircle lets the inner layouter ring one group at a time
 * around its own origin. It then derives angles from the real edges bundled into each group edge,
 * has the RingGroup place the groups, turns each circle toward its parent and finally adds each
 * group's center to its members. With label awareness, nodes are first enlarged to cover their
 * outside labels, restored after layout, and each ring is then pulled inward until boxes come too
 * close. The helpers share the graph field and the labelBoxes map of original sizes, so they only
 * work inside a layoutGraph call, which sets both first and disposes labelBoxes at the end.
 */
package com.velmetia.circular;

import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.geometry.LayoutRect;
import com.velmetia.obf.geometry.Line2;
import com.velmetia.obf.geometry.Point2;
import com.velmetia.obf.geometry.RectIntersections;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vector2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.ObjectList;
import com.velmetia.obf.labeling.ComponentStage;
import com.velmetia.obf.labeling.ConfigurableStage;
import com.velmetia.labeling.LabelUtils;
import com.velmetia.labeling.LayoutGraph;
import com.velmetia.obf.labeling.LayoutStage;
import com.velmetia.obf.labeling.MultiStageLayouter;
import com.velmetia.labeling.NodeLabelInfo;
import com.velmetia.layout.RadialTreeLayout;
import com.velmetia.obf.stages.LabelTranslator;
import com.velmetia.obf.transform.GraphTransformer;
import com.velmetia.obf.util.Comparators;
import com.velmetia.obf.util.IntValueHolder;
import com.velmetia.obf.util.Maps;
import com.velmetia.obf.util.Trace;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

public class CircularLayouter extends MultiStageLayouter {
    /**
     * Chooses the inner layouter that setLayoutType builds: 0 gives a BaseLayouter, 1 a
     * TreeLayouter that is not reversed and 2 a reversed TreeLayouter. Any other value keeps
     * whatever layouter was there before.
     */
    private byte layoutType;
    /**
     * Lays out a single circle. Before each run it receives the balance flag, a start angle and
     * the angle spacing.
     */
    private BaseLayouter layouter;
    /**
     * Places the groups relative to each other after the single circles are done. It also receives
     * the out and in angles computed in layoutCircle.
     */
    private RingGroup ringGroup;
    /**
     * Set on every layoutGraph call with at least two nodes. All geometry helpers and LabelBox
     * read node positions through it.
     */
    private LayoutGraph graph;
    /**
     * Holds each node's original Size2 while adjustLabelBoxes has enlarged it; restorePositions
     * reads it back. It is created and disposed within one layoutGraph call.
     */
    private NodeMap labelBoxes;
    private boolean balanceAngles;
    private boolean compactLayout;
    private boolean labelAware;
    /**
     * Value 3 selects the single-circle path in layoutGraph. Value 2, together with the balance
     * flag, makes doLayout wrap the stage in a CompactingLayouter. The value is also handed to
     * LayoutState.
     */
    private byte layoutStyle;
    private static final double EPSILON = 1.0E-5D;
    /**
     * Data provider key looked up in assignNodeIndices. Holders of type IntValueHolder found under
     * it receive the circle index of their node.
     */
    public static final Object circleIdKey = "y.layout.circular.CircularLayouter.CIRCLE_ID_HOLDER_DPKEY";
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    /**
     * Copied from LayoutState.DEFAULT_NODE_KEY in the static initializer below.
     */
    public static final Object defaultNodeKey;
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    private static final int MAX_BUNDLE_SIZE = 5;
    private static final int MAX_RELAX_PASSES = 10;
    private static final int MAX_SHIFT_PASSES = 20;
    private static final double DAMPING_FACTOR = 0.9D;

    public boolean getLabelAware() {
        return this.labelAware;
    }

    public void setLabelAware(boolean flag) {
        this.labelAware = flag;
    }

    public boolean getCompactLayout() {
        return this.compactLayout;
    }

    public void setCompactLayout(boolean flag) {
        this.compactLayout = flag;
    }

    public boolean getBalanceAngles() {
        return this.balanceAngles;
    }

    public void setBalanceAngles(boolean flag) {
        this.balanceAngles = flag;
    }

    public CircularLayouter() {
        this.layoutStyle = 0;
        this.layoutType = 0;
        this.balanceAngles = false;
        this.compactLayout = true;
        this.labelAware = false;
        // With layoutType just set to 0, only the first branch runs here; the other two mirror
        // setLayoutType so both places build the same layouter for each type.
        if (this.layoutType == 0) {
            this.layouter = new BaseLayouter();
        }

        if (this.layoutType == 1) {
            this.layouter = new TreeLayouter();
            ((TreeLayouter) this.layouter).setReversed(false);
        }

        if (this.layoutType == 2) {
            this.layouter = new TreeLayouter();
            ((TreeLayouter) this.layouter).setReversed(true);
        }

        // The component stage gets style 1. Edge label translation is switched off only when the
        // label stage is a LabelTranslator; any other stage is left as it is.
        this.ringGroup = new RingGroup();
        ((ComponentStage) this.getComponentStage()).setStyle((byte) 1);
        LayoutStage labelStage = this.getLabelStage();
        if (labelStage instanceof LabelTranslator) {
            ((LabelTranslator) labelStage).setTranslateEdgeLabels(false);
        }

    }

    /**
     * Forwards to the ring group; this class keeps no ring index of its own.
     */
    public void setRingIndex(int index) {
        this.ringGroup.setRingIndex(index);
    }

    public int getRingCount() {
        return (int) this.ringGroup.getRingCount();
    }

    public void setLayoutStyle(byte style) {
        this.layoutStyle = style;
    }

    public byte getLayoutStyle() {
        return this.layoutStyle;
    }

    public BaseLayouter getLayouter() {
        return this.layouter;
    }

    public RadialTreeLayout getCircularGroup() {
        return this.ringGroup;
    }

    public byte getLayoutType() {
        return this.layoutType;
    }

    /**
     * Always replaces the layouter with a fresh instance, so settings applied earlier to the
     * object returned by getLayouter are not carried over.
     */
    public void setLayoutType(byte type) {
        this.layoutType = type;
        if (this.layoutType == 0) {
            this.layouter = new BaseLayouter();
        }

        if (this.layoutType == 1) {
            this.layouter = new TreeLayouter();
            ((TreeLayouter) this.layouter).setReversed(false);
        }

        if (this.layoutType == 2) {
            this.layouter = new TreeLayouter();
            ((TreeLayouter) this.layouter).setReversed(true);
        }

    }

    /**
     * Always accepts the graph; graphs with fewer than two nodes are simply left untouched by
     * layoutGraph.
     */
    public boolean canLayoutGraph(LayoutGraph layoutGraph) {
        return true;
    }

    // Stores the index of the circle each node belongs to in the holders of the circle id data provider.
    private void assignNodeIndices(LayoutGraph layoutGraph, LayoutState state) {
        // Without this provider no ids are written at all.
        DataProvider idProvider = layoutGraph.getDataProvider(circleIdKey);
        if (idProvider != null) {
            int circleId = 0;
            // With a state, each group is shown on its own, so the inner loop over the graph's
            // nodes reaches only that group's members and gives them the current circleId.
            if (state != null) {
                state.hideAllNodes();
                NodeCursor groupCursor = state.nodes();

                while (groupCursor.ok()) {
                    Node group = groupCursor.node();
                    state.showGroup(group);
                    NodeCursor nodeCursor = layoutGraph.nodes();

                    while (nodeCursor.ok()) {
                        Object holder = idProvider.get(nodeCursor.node());
                        if (holder instanceof IntValueHolder) {
                            ((IntValueHolder) holder).setValue(circleId);
                        }

                        nodeCursor.next();
                    }

                    // Ids run 0, 1, 2, … in the order state.nodes() yields the groups.
                    ++circleId;
                    state.hideGroup(group);
                    groupCursor.next();
                }

                // Makes every node visible again so the caller sees the full graph.
                state.unhideAllNodes();
            } else {
                // Without a state the whole graph is one circle, so every node gets id 0.
                NodeCursor nodeCursor = layoutGraph.nodes();

                while (nodeCursor.ok()) {
                    Object holder = idProvider.get(nodeCursor.node());
                    if (holder instanceof IntValueHolder) {
                        ((IntValueHolder) holder).setValue(circleId);
                    }

                    nodeCursor.next();
                }
            }

        }
    }

    public void layoutGraph(LayoutGraph layoutGraph) {
        // Graphs with zero or one node return at once; in that case neither the graph field nor
        // labelBoxes is touched.
        if (layoutGraph.nodeCount() >= 2) {
            this.graph = layoutGraph;
            this.layouter.setBalanceAngles(this.balanceAngles);
            this.ringGroup.setBalanceAngles(this.balanceAngles);
            // Must exist before adjustLabelBoxes stores the original sizes in it; it is disposed
            // at the end of this method.
            this.labelBoxes = layoutGraph.createNodeMap();
            // Style 3 lays out the whole graph as one circle with the inner layouter alone, with
            // no group graph.
            if (this.getLayoutStyle() == 3) {
                NodeMap labelBoxMap = null;
                // Nodes are enlarged to cover their outside labels before the layout, so the
                // circle leaves room for them.
                if (this.labelAware) {
                    labelBoxMap = this.computeLabelBoxes();
                    this.adjustLabelBoxes(labelBoxMap);
                }

                this.layouter.layoutGraph(layoutGraph);
                if (this.labelAware) {
                    // Sizes go back to the originals around the laid-out centers before the ring
                    // is pulled inward.
                    this.restorePositions();
                    NodeList allNodes = new NodeList(layoutGraph.nodes());
                    NodeList ringNodes = allNodes;
                    // A TreeLayouter supplies its ring order; computeReferencePoint in relaxRing
                    // takes the ring center from the first three nodes of this list.
                    if (this.layouter instanceof TreeLayouter) {
                        ringNodes = ((TreeLayouter) this.layouter).getNodeList();
                    }

                    this.relaxRing(ringNodes, allNodes, labelBoxMap);
                }

                // Passing no state gives every node circle id 0.
                this.assignNodeIndices(layoutGraph, null);
                if (BaseLayouter.toggle) {
                    this.layoutCircle();
                }
            } else {
                // Every other style goes through the grouped circle layout.
                this.layoutCircle();
            }

            layoutGraph.disposeNodeMap(this.labelBoxes);
        }
    }

    // Collects, per node, the label boxes that lie outside the node's own bounds.
    private NodeMap computeLabelBoxes() {
        boolean flag = BaseLayouter.toggle;
        // Maps each node to an ObjectList of LabelBox entries.
        NodeMap boxMap = Maps.createHashNodeMap();
        NodeCursor nodeCursor = this.graph.nodes();

        label48:
        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            Rectangle2 nodeBox = this.graph.getRectangle(node);
            NodeLabelInfo[] labels = this.graph.getNodeLabelLayout(node);
            // A node whose labels all lie inside its bounds still gets an empty list;
            // adjustLabelBoxes reads every entry without a null check.
            ObjectList outsideBoxes = new ObjectList();

            for (int i = 0; i < labels.length; ++i) {
                Rectangle2 labelBox = labels[i].getBox();
                // Labels fully inside the node need no extra room and are not collected.
                boolean inside = nodeBox.contains(labelBox);
                if (flag) {
                    break label48;
                }

                if (!inside) {
                    // LabelBox stores the box as an offset from the node's current center, so the
                    // box moves with the node later.
                    outsideBoxes.add(new LabelBox(null, node, labelBox));
                }
            }

            boxMap.set(node, outsideBoxes);
            nodeCursor.next();
            if (flag) {
                break;
            }
        }

        return boxMap;
    }

    // Pulls the ring nodes towards the ring center until nodes or labels start to overlap.
    private void relaxRing(NodeList ringNodes, NodeList nodes, NodeMap labelBoxMap) {
        if (ringNodes.size() >= 2) {
            // Only ring nodes are movable. The other nodes in the list are still added to the
            // overlap test as fixed obstacles.
            NodeMap movable = Maps.createHashNodeMap();
            NodeCursor nodeCursor = ringNodes.nodes();

            while (nodeCursor.ok()) {
                movable.setBool(nodeCursor.node(), true);
                nodeCursor.next();
            }

            nodeCursor = ringNodes.nodes();
            // The ring center comes from the first ring nodes and the radius from the first node's
            // distance to it. Both are measured once, before any step.
            Point2 center = computeReferencePoint(nodeCursor, this.graph);
            double radius = Point2.distance(center, this.graph.getCenter(ringNodes.firstNode()));
            // Holds each ring node's center from just before the latest scaling step; writing
            // these back undoes the step that ended the loop.
            NodeMap savedCenters = Maps.createHashNodeMap();

            // Coarse phase: up to 20 steps, each scaling the distance to the center by 0.9.
            // Example: a node at 200 moves to 180, then to 162, stopping at the first step that
            // brings boxes too close.
            for (int i = 0; i < 20; ++i) {
                if (this.relaxNodes(nodes, movable, labelBoxMap, center, 0.9D, savedCenters)) {
                    break;
                }
            }

            this.applyPositions(ringNodes, savedCenters);
            // Fine phase: the factor moves a node at the measured radius about 5 units inward per
            // step. Example: radius 100 gives 0.95, so a node at 100 goes to 95; up to 10 steps
            // follow.
            double factor = 1.0D - 5.0D / radius;

            for (int j = 0; j < 10; ++j) {
                if (this.relaxNodes(nodes, movable, labelBoxMap, center, factor, savedCenters)) {
                    break;
                }
            }

            this.applyPositions(ringNodes, savedCenters);
        }
    }

    /**
     * Every node in the list must have an entry in centers. relaxNodes stores one for each movable
     * node it visits, and ring nodes are the movable ones.
     */
    private void applyPositions(NodeList nodes, NodeMap centers) {
        boolean flag = BaseLayouter.toggle;
        NodeCursor nodeCursor = nodes.nodes();

        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            Point2 center = (Point2) centers.get(node);
            this.graph.setCenter(node, center);
            nodeCursor.next();
            if (flag) {
                break;
            }
        }

    }

    /**
     * Grows the rectangle by amount on every side. Example: a 10×4 box at (0,0) with amount 1
     * becomes a 12×6 box at (-1,-1).
     */
    private static Rectangle2 expandRect(Rectangle2 rect, double amount) {
        return new Rectangle2(rect.getX() - amount, rect.getY() - amount, rect.getWidth() + 2.0D * amount, rect.getHeight() + 2.0D * amount);
    }

    // Scales the movable nodes around the center and reports whether any boxes now come too close.
    private boolean relaxNodes(NodeList nodes, NodeMap movable, NodeMap labelBoxMap, Point2 center, double factor, NodeMap savedCenters) {
        boolean flag = BaseLayouter.toggle;
        // Node pairs are judged against the layouter's margin; label pairs use that margin capped
        // at 2. Example: margin 10 gives 2, margin 1 gives 1.
        double margin = this.layouter.getMargin();
        double labelMargin = Math.min(margin, 2.0D);
        ObjectList boxes = new ObjectList();
        NodeCursor nodeCursor = nodes.nodes();

        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            if (movable.getBool(node)) {
                Point2 oldCenter = this.graph.getCenter(node);
                // The center is saved before it moves, so the caller can roll back this step.
                savedCenters.set(node, oldCenter);
                // Scales the offset from the ring center by factor. Example: center (0,0), old
                // (100,0), factor 0.9 gives (90,0).
                Point2 newCenter = new Point2(center.getX() + (oldCenter.getX() - center.getX()) * factor, center.getY() + (oldCenter.getY() - center.getY()) * factor);
                this.graph.setCenter(node, newCenter);
            }

            // Read after the move, so the boxes reflect the new position.
            Rectangle2 nodeBox = this.graph.getRectangle(node);
            // Expanding by half the margin on each side means two expanded boxes that touch come
            // from boxes at most one margin apart. The exact box is kept for measuring the real
            // distance.
            boxes.add(new CircularLayouter.ConflictEdge(expandRect(nodeBox, 0.5D * margin), nodeBox, node, (byte) 0));
            ObjectList nodeLabelBoxes = (ObjectList) labelBoxMap.get(node);
            if (nodeLabelBoxes != null) {
                ListCursor labelCursor = nodeLabelBoxes.cursor();

                while (labelCursor.ok()) {
                    // The absolute box is rebuilt from the node's current center, so it already
                    // includes this step's move.
                    Rectangle2 labelBox = ((CircularLayouter.LabelBox) labelCursor.current()).getAbsoluteBox();
                    boxes.add(new CircularLayouter.ConflictEdge(expandRect(labelBox, 0.5D * labelMargin), labelBox, node, (byte) 1));
                    labelCursor.next();
                    if (flag) {
                        break;
                    }
                }
            }

            nodeCursor.next();
            if (flag) {
                break;
            }
        }

        // The result ends the caller's loop; the checker only reports pairs in which at least one
        // node is movable.
        CircularLayouter.OverlapChecker overlapChecker = new CircularLayouter.OverlapChecker(margin, labelMargin, movable);
        RectIntersections.find(boxes, overlapChecker);
        return overlapChecker.hasOverlap();
    }

    // Center of the circle through the first three nodes, or the midpoint of two nodes.
    private static Point2 computeReferencePoint(NodeCursor nodeCursor, LayoutGraph layoutGraph) {
        // Fewer than two nodes have no reference point, and the result is null.
        if (nodeCursor.size() < 2) {
            return null;
        } else {
            Point2 first;
            // Two nodes give their midpoint.
            if (nodeCursor.size() == 2) {
                first = layoutGraph.getCenter(nodeCursor.node());
                nodeCursor.next();
                return Point2.midPoint(first, layoutGraph.getCenter(nodeCursor.node()));
            } else {
                // With three or more nodes, only the first three are used. The perpendicular
                // bisectors of first–second and second–third meet at the center of the circle
                // through all three. Example: (0,10), (10,0), (0,-10) give the lines y = x and y =
                // -x, which meet at (0,0). The caller's cursor is left advanced.
                first = layoutGraph.getCenter(nodeCursor.node());
                nodeCursor.next();
                Point2 second = layoutGraph.getCenter(nodeCursor.node());
                nodeCursor.next();
                Point2 third = layoutGraph.getCenter(nodeCursor.node());
                return Line2.intersection(new Line2(Point2.midPoint(first, second), Vector2.orthogonal(new Vector2(first, second))), new Line2(Point2.midPoint(second, third), Vector2.orthogonal(new Vector2(second, third))));
            }
        }
    }

    void layoutCircle() {
        boolean flag = BaseLayouter.toggle;
        LabelUtils.resetPaths(this.graph);
        LabelUtils.resetPorts(this.graph);
        // The state holds the group graph: its nodes are the circles and each group edge bundles
        // real edges between two circles.
        LayoutState state = new LayoutState(this.graph);
        state.setLayoutStyle(this.layoutStyle);
        // Circle ids are written before any node moves.
        this.assignNodeIndices(this.graph, state);
        NodeMap labelBoxMap = null;
        if (this.labelAware) {
            labelBoxMap = this.computeLabelBoxes();
            this.adjustLabelBoxes(labelBoxMap);
        }

        Node root = state.getRootGroup();
        EdgeMap edgeDirections = state.createEdgeMap();
        // Edge directions are filled only when balancing; otherwise the map keeps its defaults,
        // and AngleComparator reads it only when balancing.
        if (this.balanceAngles) {
            this.assignEdgeAngles(state, edgeDirections);
        }

        // Stores the TreeLayouter's ring order for each group so the label relaxation below can
        // use it.
        NodeMap nodeOrders = state.createNodeMap();
        state.hideAllNodes();
        NodeCursor groupCursor = state.nodes();

        // lay out each circle on its own, with only its nodes visible
        while (groupCursor.ok()) {
            Node group = groupCursor.node();
            state.showGroup(group);
            if (flag) {
                break;
            }

            // With more than one member visible, the inner layouter rings this group alone.
            if (this.graph.visibleNodeCount() > 1) {
                if (this.layouter instanceof TreeLayouter) {
                    ((TreeLayouter) this.layouter).setNodeOrder(state.getNodeOrder(group));
                }

                balance:
                if (this.balanceAngles) {
                    // The root circle always starts at angle 0.
                    if (group == root) {
                        this.layouter.setStartAngle(0.0D);
                        if (!flag) {
                            break balance;
                        }

                        ObjectList.guard = !ObjectList.guard;
                    }

                    // A non-root circle starts from the direction of its group's first incoming
                    // edge, normalized into [0, 2π). Positive values a become π − a; exactly 0
                    // becomes −π. Example: a = π/2 gives π/2.
                    double startAngle = normalizeAngle(edgeDirections.getDouble(group.firstInEdge()));
                    if (startAngle > 0.0D) {
                        startAngle = Math.PI - startAngle;
                        if (flag) {
                            startAngle = -Math.PI - startAngle;
                        }
                    } else {
                        startAngle = -Math.PI - startAngle;
                    }

                    this.layouter.setStartAngle(startAngle);
                }

                // Half a turn divided by the member count. Example: 4 members give π/4.
                double angleSpacing = Math.PI / this.graph.visibleNodeCount();
                this.layouter.setAngleSpacing(angleSpacing);
                this.layouter.layoutGraph(this.graph);
                // The group gets the size of its laid-out members, which the ring group uses when
                // placing the groups.
                Rectangle boundingBox = this.graph.getBoundingBox();
                state.setSize(group, boundingBox.width, boundingBox.height);
                if (this.layouter instanceof TreeLayouter) {
                    nodeOrders.set(group, ((TreeLayouter) this.layouter).getNodeList());
                }
            } else if (this.graph.visibleNodeCount() == 1) {
                // A lone member sits at the local origin, so the final shift puts it exactly on
                // the group center.
                Node single = this.graph.firstNode();
                state.setSize(group, this.graph.getSize(single));
                this.graph.setCenter(single, 0.0D, 0.0D);
                if (flag) {
                    state.setSize(group, 1.0D, 1.0D);
                }
            } else {
                // An empty group still gets a 1×1 size.
                state.setSize(group, 1.0D, 1.0D);
            }

            state.hideGroup(group);
            groupCursor.next();
        }

        state.unhideAllNodes();

        NodeMap inAngles = state.createNodeMap();
        EdgeMap outAngles = state.createEdgeMap();
        // Computes out angles per group edge and in angles per group from the real edges, starting
        // at the root.
        this.assignSubtreeIndices(state, outAngles, inAngles);
        // Sorts each group's out edges by their out angle before the root is turned.
        this.assignAngles(state, outAngles, edgeDirections, root);
        // The returned value is the root's turn in degrees; the whole drawing is turned back by it
        // at the end when balancing.
        double rotation = this.assignRingAngles(state, root, outAngles, edgeDirections);
        this.ringGroup.setAngles(outAngles, inAngles);
        if (this.balanceAngles) {
            this.ringGroup.setEdgeDirections(edgeDirections);
        }

        // Sets the center of each group; members still hold coordinates relative to their own
        // circle's origin.
        this.ringGroup.layoutGraph(state);
        // Turns each child circle toward its parent, following the group tree from the root.
        this.propagateAngles(state, root, inAngles);
        if (this.labelAware) {
            this.restorePositions();
            // Each circle with more than one member is pulled inward on its own, with its ring
            // order when the TreeLayouter provided one.
            NodeCursor relaxCursor = state.nodes();

            while (relaxCursor.ok()) {
                Node group = relaxCursor.node();
                NodeList members = state.getGroupNodes(group);
                if (members.size() > 1) {
                    NodeList ringNodes = nodeOrders.get(group) != null ? (NodeList) nodeOrders.get(group) : members;
                    this.relaxRing(ringNodes, members, labelBoxMap);
                }

                relaxCursor.next();
                if (flag) {
                    break;
                }
            }

            // Groups grow to cover their relaxed members, and the members are shifted so their
            // final places stay the same.
            this.fitGroupBounds(state);
        }

        state.disposeNodeMap(nodeOrders);
        // In non-compact mode, shapes, label boxes and bundled segments are registered under these
        // string keys for the routing in placeLabels and removed right after it.
        if (!this.compactLayout) {
            NodeMap nodeShapes = state.createNodeMap();
            state.addDataProvider("NODE_SHAPE_DP", nodeShapes);
            NodeMap groupLabelBoxes = state.createNodeMap();
            state.addDataProvider("NODE_TO_LABEL_BOXES", groupLabelBoxes);
            NodeCursor shapeCursor = state.nodes();

            while (shapeCursor.ok()) {
                Node group = shapeCursor.node();
                if (flag) {
                    break;
                }

                // Groups with several members get shape 1; single-member and empty groups get 0.
                if (state.getGroupNodes(group).size() > 1) {
                    nodeShapes.setInt(group, 1);
                    if (flag) {
                        nodeShapes.setInt(group, 0);
                    }
                } else {
                    nodeShapes.setInt(group, 0);
                }

                groupLabelBoxes.set(group, new ObjectList());
                shapeCursor.next();
            }

            EdgeMap multiEdges = state.createEdgeMap();
            state.addDataProvider("EDGE_TO_MULTI_EDGES", multiEdges);
            EdgeCursor edgeCursor = state.edges();

            // route each group edge through the real edges it bundles
            while (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                EdgeList bundle = state.getEdgeBundle(edge);
                // Group edges without bundled real edges get no end points and no segments.
                if (bundle != null && !bundle.isEmpty()) {
                    Edge firstMember = bundle.firstEdge();
                    // A real edge may run either way relative to its group edge. The end is chosen
                    // by which group it belongs to. Example: for group edge A→B and real edge b→a
                    // with b in B, the source's group is B, not A, so a is taken.
                    Node sourceEnd = edge.source() == state.getGroup(firstMember.source()) ? firstMember.source() : firstMember.target();
                    Node targetEnd = edge.target() == state.getGroup(firstMember.target()) ? firstMember.target() : firstMember.source();
                    state.setSourcePoint(edge, this.graph.getCenter(sourceEnd));
                    state.setTargetPoint(edge, this.graph.getCenter(targetEnd));
                    ObjectList segments = new ObjectList();
                    EdgeCursor bundleCursor = bundle.edges();

                    while (bundleCursor.ok()) {
                        Edge member = bundleCursor.edge();
                        Node start = edge.source() == state.getGroup(member.source()) ? member.source() : member.target();
                        Node end = edge.target() == state.getGroup(member.target()) ? member.target() : member.source();
                        // One segment per bundled real edge, between its ends on the source and
                        // target side.
                        segments.add(new Dummy.Segment(edge, this.graph.getCenter(start), this.graph.getCenter(end)));
                        bundleCursor.next();
                    }

                    multiEdges.set(edge, segments);
                }

                edgeCursor.next();
            }

            if (this.labelAware) {
                NodeCursor labelCursor = this.graph.nodes();

                while (labelCursor.ok()) {
                    Node node = labelCursor.node();
                    // labelBoxMap is set here because this block runs only with label awareness
                    // on, which computed it above.
                    ObjectList nodeLabelBoxes = (ObjectList) labelBoxMap.get(node);
                    if (nodeLabelBoxes != null) {
                        Point2 center = this.graph.getCenter(node);
                        Node group = state.getGroup(node);
                        ListCursor boxCursor = nodeLabelBoxes.cursor();

                        while (boxCursor.ok()) {
                            Rectangle2 offset = ((CircularLayouter.LabelBox) boxCursor.current()).getOffsetBox();
                            // Offset box plus the node's current center gives the label's box; it
                            // is collected under the node's group.
                            Rectangle2 box = new Rectangle2(offset.getX() + center.getX(), offset.getY() + center.getY(), offset.getWidth(), offset.getHeight());
                            ((ObjectList) groupLabelBoxes.get(group)).add(box);
                            boxCursor.next();
                        }
                    }

                    labelCursor.next();
                }
            }

            this.placeLabels(state, this.ringGroup);
            state.removeDataProvider("NODE_SHAPE_DP");
            state.disposeNodeMap(nodeShapes);
            state.removeDataProvider("NODE_TO_LABEL_BOXES");
            state.disposeNodeMap(groupLabelBoxes);
            state.removeDataProvider("EDGE_TO_MULTI_EDGES");
            state.disposeEdgeMap(multiEdges);
        }

        // move the nodes of each circle to the place of their group
        NodeCursor placeCursor = state.nodes();

        // Member centers are still relative to their circle; adding the group center gives the
        // final place. Example: group at (300,100) and member at (-40,0) give (260,100).
        while (placeCursor.ok()) {
            Node group = placeCursor.node();
            Point2 groupCenter = state.getCenter(group);
            NodeCursor memberCursor = state.getGroupNodes(group).nodes();

            while (memberCursor.ok()) {
                Node member = memberCursor.node();
                this.graph.setCenter(member, groupCenter.getX() + this.graph.getCenterX(member), groupCenter.getY() + this.graph.getCenterY(member));
                memberCursor.next();
                if (flag) {
                    break;
                }
            }

            placeCursor.next();
        }

        // Turns the whole graph back by the root's turn around the center of the root circle's
        // members: translate that center to the origin, rotate, then translate back.
        if (this.balanceAngles && rotation != 0.0D) {
            Rectangle2D bounds = LabelUtils.getBoundingBox(this.graph, state.getGroupNodes(root).nodes());
            double centerX = bounds.getCenterX();
            double centerY = bounds.getCenterY();
            GraphTransformer transformer = new GraphTransformer();
            GraphTransformer.translate(this.graph, -centerX, -centerY);
            transformer.setOperation(2);
            transformer.setRotationAngle(-rotation);
            transformer.layoutGraph(this.graph);
            GraphTransformer.translate(this.graph, centerX, centerY);
        }

        state.dispose();
    }

    // Enlarges each node so that its outside labels fit; the original sizes are kept in labelBoxes.
    private void adjustLabelBoxes(NodeMap labelBoxMap) {
        boolean flag = BaseLayouter.toggle;
        NodeCursor nodeCursor = this.graph.nodes();

        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            Rectangle2 bounds = this.graph.getRectangle(node);
            // Relies on computeLabelBoxes having stored a list, possibly empty, for every node.
            Iterator iterator = ((ObjectList) labelBoxMap.get(node)).iterator();

            while (iterator.hasNext()) {
                LabelBox labelBox = (LabelBox) iterator.next();
                bounds = RectUtil.union(bounds, labelBox.getAbsoluteBox());
                if (flag) {
                    break;
                }
            }

            // The original size is kept so restorePositions can undo the enlargement.
            this.labelBoxes.set(node, this.graph.getSize(node));
            Point2 center = this.graph.getCenter(node);
            // Half extents are taken from the node center, so the enlarged node stays centered and
            // symmetric. The 1e-5 absorbs rounding before flooring. Example: center x 50 and
            // bounds 30..80 give max(20, 30) = 30, so the width becomes 60; 12.999999 floors to
            // 13, while 12.4 floors to 12.
            double halfWidth = Math.floor(Math.max(center.getX() - bounds.getX(), bounds.getX() + bounds.getWidth() - center.getX()) + 1.0E-5D);
            double halfHeight = Math.floor(Math.max(center.getY() - bounds.getY(), bounds.getY() + bounds.getHeight() - center.getY()) + 1.0E-5D);
            this.graph.setSize(node, 2.0D * halfWidth, 2.0D * halfHeight);
            // Re-applied so the center saved before resizing stays in place, whatever corner
            // setSize keeps.
            this.graph.setCenter(node, center);
            nodeCursor.next();
            if (flag) {
                break;
            }
        }

    }

    /**
     * Only valid after adjustLabelBoxes filled labelBoxes in the same layoutGraph call. Sizes go
     * back to the originals while the laid-out centers are kept.
     */
    private void restorePositions() {
        boolean flag = BaseLayouter.toggle;
        NodeCursor nodeCursor = this.graph.nodes();

        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            Point2 center = this.graph.getCenter(node);
            this.graph.setSize(node, (Size2) this.labelBoxes.get(node));
            this.graph.setCenter(node, center);
            nodeCursor.next();
            if (flag) {
                break;
            }
        }

    }

    // Resizes each group to the bounds of its members and keeps the members centered on the group.
    private void fitGroupBounds(LayoutState state) {
        boolean flag = BaseLayouter.toggle;
        NodeCursor groupCursor = state.nodes();

        while (groupCursor.ok()) {
            Node group = groupCursor.node();
            // The group center set by the ring group; members are still relative to it.
            Point2 center = state.getCenter(group);
            NodeList members = state.getGroupNodes(group);
            Rectangle2 bounds = null;
            NodeCursor memberCursor = members.nodes();

            while (memberCursor.ok()) {
                // Each member's box is placed where it will end up once the group center is added.
                bounds = RectUtil.union(bounds, this.labelBoxOf(memberCursor.node(), center));
                memberCursor.next();
            }

            // A group without members keeps its size and location.
            if (bounds == null) {
                groupCursor.next();
                continue;
            }

            state.setSize(group, bounds);
            state.setLocation(group, bounds.getLocation());
            // Members are shifted by the difference between the old and new group center, so
            // adding the new center later gives the same place as before. Example: old center
            // (100,100), new (110,100), dx = -10; a member at (20,0) becomes (10,0) and ends at
            // 120, which is 100 + 20.
            double dx = center.getX() - state.getCenterX(group);
            double dy = center.getY() - state.getCenterY(group);
            NodeCursor moveCursor = members.nodes();

            while (moveCursor.ok()) {
                Node member = moveCursor.node();
                Point2 memberCenter = this.graph.getCenter(member);
                this.graph.setCenter(member, memberCenter.getX() + dx, memberCenter.getY() + dy);
                moveCursor.next();
                if (flag) {
                    break;
                }
            }

            groupCursor.next();
            if (flag) {
                return;
            }
        }

    }

    /**
     * Returns the node's current rectangle translated by offset.
     */
    private Rectangle2 labelBoxOf(Node node, Point2 offset) {
        Rectangle2 box = this.graph.getRectangle(node);
        return new Rectangle2(offset.getX() + box.getX(), offset.getY() + box.getY(), box.getWidth(), box.getHeight());
    }

    /**
     * Passes the ring group's edge and node gaps to the router, then routes the state twice.
     */
    private void placeLabels(LayoutState state, RingGroup group) {
        Dummy dummy = new Dummy();
        dummy.setEdgeGap(group.getEdgeGap());
        dummy.setNodeGap(group.getNodeGap());
        dummy.route(state);
        dummy.route(state);
    }

    // Computes for every group edge its direction relative to the edge coming from the parent group.
    private void assignEdgeAngles(LayoutState state, EdgeMap edgeDirections) {
        // Indexed by group index; one slot per visible group.
        Point2[] centers = new Point2[state.visibleNodeCount()];
        NodeCursor nodeCursor = state.nodes();

        while (nodeCursor.ok()) {
            Node group = nodeCursor.node();
            NodeList members = state.getGroupNodes(group);
            // A group with members is represented by their centroid. An empty group takes the mean
            // of its neighbor groups' centers, computing missing neighbor centroids on demand.
            if (centers[group.index()] == null) {
                if (members.size() > 0) {
                    centers[group.index()] = this.centroidOf(members);
                } else {
                    int count = 0;
                    double sumX = 0.0D;
                    double sumY = 0.0D;
                    EdgeCursor edgeCursor = group.edges();

                    while (edgeCursor.ok()) {
                        Node neighbor = edgeCursor.edge().opposite(group);
                        if (centers[neighbor.index()] == null) {
                            centers[neighbor.index()] = this.centroidOf(state.getGroupNodes(neighbor));
                        }

                        sumX += centers[neighbor.index()].getX();
                        sumY += centers[neighbor.index()].getY();
                        edgeCursor.next();
                        ++count;
                    }

                    centers[group.index()] = new Point2(sumX / count, sumY / count);
                }
            }

            nodeCursor.next();
        }

        nodeCursor = state.nodes();

        while (nodeCursor.ok()) {
            Node group = nodeCursor.node();
            Point2 center = centers[group.index()];
            double x = center.getX();
            double y = centers[group.index()].getY();
            Edge edge = group.firstOutEdge();

            while (edge != null) {
                EdgeList bundle = state.getEdgeBundle(edge);
                NodeList ends = new NodeList();
                EdgeCursor bundleCursor = bundle.edges();

                while (bundleCursor.ok()) {
                    Edge member = bundleCursor.edge();
                    Node source = member.source();
                    Node target = member.target();
                    if (state.getGroup(source) == group) {
                        ends.add(source);
                    } else {
                        ends.add(target);
                    }

                    bundleCursor.next();
                }

                // The parent is the source of the group's first incoming edge; a group without
                // incoming edges uses π as its in angle.
                Point2 parentCenter = group.inDegree() > 0 ? centers[group.firstInEdge().source().index()] : null;
                // The x difference is negated, which mirrors the angle horizontally. Example: a
                // parent straight to the right (dx > 0, dy = 0) gives atan2(0, -dx) = π.
                double inAngle = parentCenter == null ? Math.PI : Math.atan2(parentCenter.getY() - y, -(parentCenter.getX() - x));
                double targetX = centers[edge.target().index()].getX();
                double outAngle = Math.atan2(centers[edge.target().index()].getY() - y, -(targetX - x));
                // Out angles below the in angle gain a full turn, so every out angle is at least
                // the in angle. Example: in π/2, out −π/2 becomes 3π/2.
                if (outAngle < inAngle) {
                    outAngle += 6.283185307179586D;
                }

                edgeDirections.setDouble(edge, outAngle);
                edge = edge.nextOutEdge();
            }

            nodeCursor.next();
        }
    }

    /**
     * Sorts every node's out edges with AngleComparator: mainly by out angle in degrees, with ties
     * broken by edge direction when balancing.
     */
    void assignAngles(Graph groupGraph, EdgeMap outAngles, EdgeMap edgeDirections, Node root) {
        boolean flag = BaseLayouter.toggle;
        CircularLayouter.AngleComparator angleComparator = new CircularLayouter.AngleComparator(outAngles, edgeDirections, root);
        NodeCursor nodeCursor = groupGraph.nodes();

        while (nodeCursor.ok()) {
            nodeCursor.node().sortOutEdges(angleComparator);
            nodeCursor.next();
            if (flag) {
                break;
            }
        }

    }

    // Rotates the root circle so that its largest gap between child edges is centered; returns that angle.
    double assignRingAngles(LayoutState state, Node root, EdgeMap outAngles, EdgeMap edgeDirections) {
        boolean flag = BaseLayouter.toggle;
        // Only a root with more than one member is turned; otherwise the result is 0.
        if (state.getGroupNodes(root).size() > 1) {
            // Expects the root's out edges sorted ascending by out angle, as assignAngles leaves
            // them. The gaps are measured from 0, between each pair of neighbors, and finally up
            // to 360. Example: angles 30, 100, 250 give gaps 30, 70, 150 and a wrap gap of 110, so
            // the center is 175. With no out edges the wrap gap of 360 gives 180.
            double previous = 0.0D;
            double largestGap = 0.0D;
            double gapCenter = 0.0D;
            EdgeCursor edgeCursor = root.outEdges();

            while (edgeCursor.ok()) {
                double angle = outAngles.getDouble(edgeCursor.edge());
                if (angle - previous > largestGap) {
                    largestGap = angle - previous;
                    gapCenter = (previous + angle) / 2.0D;
                }

                previous = angle;
                edgeCursor.next();
            }

            if (360.0D - previous > largestGap) {
                gapCenter = (360.0D + previous) / 2.0D;
            }

            // Turns the root circle by the gap center; the out angles are shifted by the same
            // amount below.
            this.rotateSubtree(state, root, gapCenter);
            EdgeCursor shiftCursor = root.outEdges();

            while (shiftCursor.ok()) {
                Edge edge = shiftCursor.edge();
                // Shifted angles are wrapped into [0, 360). Example with center 175: 30 becomes
                // 215, 100 becomes 285 and 250 becomes 75.
                double angle = outAngles.getDouble(edge) - gapCenter;

                while (angle < 0.0D) {
                    angle += 360.0D;
                }

                outAngles.setDouble(edge, angle);
                if (this.balanceAngles) {
                    // Edge directions are in radians, so the gap center is converted before it is
                    // subtracted.
                    edgeDirections.setDouble(edge, edgeDirections.getDouble(edge) - Angles.toRadians(gapCenter));
                }

                shiftCursor.next();
                if (flag) {
                    break;
                }
            }

            // The wrap changes the order, so the root's edges are sorted again.
            root.sortOutEdges(new CircularLayouter.AngleComparator(outAngles, edgeDirections, root));
            return gapCenter;
        } else {
            return 0.0D;
        }
    }

    /**
     * Depth-first over the group tree. Each child circle is turned by the direction from the
     * parent to the child in degrees, plus the child's in angle if one was set, and then the
     * child's own children follow. Example: a child straight along +y from the parent gives 90;
     * with in angle 45 the circle turns by 135.
     */
    void propagateAngles(LayoutState state, Node parent, NodeMap inAngles) {
        boolean flag = BaseLayouter.toggle;
        Point2 parentCenter = state.getCenter(parent);
        EdgeCursor edgeCursor = parent.outEdges();

        while (edgeCursor.ok()) {
            Node child = edgeCursor.edge().target();
            Point2 childCenter = state.getCenter(child);
            double dx = childCenter.getX() - parentCenter.getX();
            double angle = Angles.toDegrees(Math.atan2(childCenter.getY() - parentCenter.getY(), dx));
            if (inAngles.get(child) != null) {
                angle += inAngles.getDouble(child);
            }

            this.rotateSubtree(state, child, angle);
            this.propagateAngles(state, child, inAngles);
            edgeCursor.next();
            if (flag) {
                break;
            }
        }

    }

    /**
     * Rotates only this group's members about their local origin, not those of its child groups.
     * Example: 90 degrees takes (10,0) to (0,10). Groups with one member are skipped; that member
     * already sits at the origin.
     */
    void rotateSubtree(LayoutState state, Node group, double degrees) {
        boolean flag = BaseLayouter.toggle;
        double radians = Angles.toRadians(degrees);
        NodeList members = state.getGroupNodes(group);
        if (members.size() > 1) {
            NodeCursor nodeCursor = members.nodes();

            while (nodeCursor.ok()) {
                Node node = nodeCursor.node();
                double x = this.graph.getCenterX(node);
                double y = this.graph.getCenterY(node);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                this.graph.setCenter(node, x * cos - sin * y, x * sin + cos * y);
                nodeCursor.next();
                if (flag) {
                    break;
                }
            }

        }
    }

    /**
     * Prints each node's in angle and the out angle of each of its out edges through Trace.
     */
    private void debugDumpAngles(Graph dumpGraph, Object title, EdgeMap outAngles, NodeMap inAngles) {
        boolean flag = BaseLayouter.toggle;
        Trace.print(title);
        Trace.print("nodes: " + dumpGraph.nodeCount());
        NodeCursor nodeCursor = dumpGraph.nodes();

        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            Trace.print(node + " inAngle: " + inAngles.get(node));
            EdgeCursor edgeCursor = node.outEdges();

            while (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                Node target = edge.target();
                Trace.print(" >edge to " + target + " outAngle: " + outAngles.get(edge));
                edgeCursor.next();
                if (flag) {
                    break;
                }
            }

            nodeCursor.next();
            if (flag) {
                return;
            }
        }
    }

    /**
     * Prints every node and every edge of the given graph through Trace.
     */
    private void debugDumpEdges(Graph dumpGraph, Object title) {
        boolean flag = BaseLayouter.toggle;
        Trace.print(title);
        Trace.print("nodes: " + dumpGraph.nodeCount());
        NodeCursor nodeCursor = dumpGraph.nodes();

        while (nodeCursor.ok()) {
            Trace.print(nodeCursor.node());
            nodeCursor.next();
            if (flag) {
                break;
            }
        }

        Trace.print("edges: " + dumpGraph.edgeCount());
        EdgeCursor edgeCursor = dumpGraph.edges();

        while (edgeCursor.ok()) {
            Trace.print(edgeCursor.edge());
            edgeCursor.next();
            if (flag) {
                break;
            }
        }

    }

    void assignSubtreeIndices(LayoutState state, EdgeMap outAngles, NodeMap inAngles) {
        boolean flag = BaseLayouter.toggle;
        // Maps each real node's index to the index of its group, so computeBundleAngles can tell
        // which end of a real edge lies in the parent circle.
        int[] groupOf = new int[this.graph.nodeCount()];
        NodeCursor groupCursor = state.nodes();

        while (groupCursor.ok()) {
            Node group = groupCursor.node();
            if (flag) {
                break;
            }

            NodeCursor memberCursor = state.getGroupNodes(group).nodes();

            while (memberCursor.ok()) {
                groupOf[memberCursor.node().index()] = group.index();
                memberCursor.next();
                if (flag) {
                    break;
                }
            }

            groupCursor.next();
        }

        this.computeBundleAngles(state, state.getRootGroup(), groupOf, outAngles, inAngles);
    }

    // Derives the out angle of each group edge and the in angle of its target from the real edges it bundles.
    void computeBundleAngles(LayoutState state, Node parent, int[] groupOf, EdgeMap outAngles, NodeMap inAngles) {
        boolean flag = BaseLayouter.toggle;
        int parentIndex = parent.index();
        // The parent's in angle, set when the parent was itself handled as a child; out angles are
        // measured relative to it.
        double parentAngle = inAngles.getDouble(parent);
        EdgeCursor edgeCursor = parent.outEdges();

        while (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            EdgeList bundle = state.getEdgeBundle(edge);
            int childCount = state.getGroupNodes(edge.target()).size();
            // When the child circle has more than 5 members and the bundle holds as many edges as
            // it has members, the first bundled edge is dropped. Example: 6 members and 6 edges
            // leave 5.
            if (childCount > 5 && bundle.size() == childCount) {
                bundle.remove(0);
            }

            double childSumX = 0.0D;
            double childSumY = 0.0D;
            double parentSumX = 0.0D;
            double parentSumY = 0.0D;
            EdgeCursor bundleCursor = bundle.edges();

            while (bundleCursor.ok()) {
                Edge member = bundleCursor.edge();
                Node parentEnd;
                Node childEnd;
                if (groupOf[member.source().index()] == parentIndex) {
                    parentEnd = member.source();
                    childEnd = member.target();
                } else {
                    parentEnd = member.target();
                    childEnd = member.source();
                }

                // The x coordinates are summed negated and y as is, the same mirroring as in
                // assignEdgeAngles. The sums give the mean direction of the bundle's ends from
                // each circle's local origin.
                parentSumX -= this.graph.getCenterX(parentEnd);
                parentSumY += this.graph.getCenterY(parentEnd);
                childSumX -= this.graph.getCenterX(childEnd);
                childSumY += this.graph.getCenterY(childEnd);
                bundleCursor.next();
            }

            if (parentSumX != 0.0D || parentSumY != 0.0D) {
                // Example: parent ends at (10,0) and (0,10) sum to (-10,10), which gives 135
                // degrees before the parent's in angle is subtracted. The loop wraps results that
                // may lie more than one turn below 0.
                double angle = Angles.toDegrees(Math.atan2(parentSumY, parentSumX)) - parentAngle;

                while (angle < 0.0D) {
                    angle += 360.0D;
                }

                // A zero sum leaves the edge without an out angle.
                outAngles.setDouble(edge, angle);
            }

            if (childSumX != 0.0D || childSumY != 0.0D) {
                // atan2 gives more than -180 degrees, so one added turn brings the result into [0,
                // 360).
                double angle = Angles.toDegrees(Math.atan2(childSumY, childSumX));
                if (angle < 0.0D) {
                    angle += 360.0D;
                }

                inAngles.setDouble(edge.target(), angle);
            }

            // The child's subtree is finished before the next sibling, so each child reads its own
            // in angle as set here.
            this.computeBundleAngles(state, edge.target(), groupOf, outAngles, inAngles);
            edgeCursor.next();
            if (flag) {
                return;
            }
        }

    }

    public void doLayout(LayoutGraph layoutGraph) {
        // Both flags together put the label-aware stage into mode 96.
        if (this.balanceAngles && this.isBalanceFlag()) {
            ((ConfigurableStage) this.getLabelAwareBase()).setMode((byte) 96);
        }

        // For style 2 with the flag set, the stage is wrapped in a compacting layouter and the
        // inner layouter's flag is cleared for this run. Both are restored afterwards, and the
        // return skips the second doLayout.
        if (this.isBalanceFlag() && this.layoutStyle == 2) {
            LayoutStage previousStage = this.getLabelAwareBase();
            boolean previousFlag = this.layouter.isBalanceFlag();
            CompactingLayouter compactingLayouter = new CompactingLayouter(previousStage);
            compactingLayouter.setCompact(true);
            this.setLabelAwareBase(compactingLayouter);
            this.layouter.setBalanceFlag(false);
            super.doLayout(layoutGraph);
            this.layouter.setBalanceFlag(previousFlag);
            this.setLabelAwareBase(previousStage);
            if (!BaseLayouter.toggle) {
                return;
            }
        }

        super.doLayout(layoutGraph);
    }

    /**
     * Mean of the nodes' centers; an empty list gives (0,0).
     */
    Point2 centroidOf(NodeList nodes) {
        boolean flag = BaseLayouter.toggle;
        double sumX = 0.0D;
        double sumY = 0.0D;
        if (nodes.size() > 0) {
            NodeCursor nodeCursor = nodes.nodes();

            while (nodeCursor.ok()) {
                Node node = nodeCursor.node();
                sumX += this.graph.getCenterX(node);
                sumY += this.graph.getCenterY(node);
                nodeCursor.next();
                if (flag) {
                    break;
                }
            }

            sumX /= (double) nodes.size();
            sumY /= (double) nodes.size();
        }

        return new Point2(sumX, sumY);
    }

    // Maps an angle in radians into the range [0, 2*PI).
    static double normalizeAngle(double angle) {
        boolean flag = BaseLayouter.toggle;
        // Adds or subtracts full turns one at a time. Example: −π/2 becomes 3π/2, 5π becomes π and
        // 2π becomes 0.
        if (angle < 0.0D) {
            while (angle < 0.0D) {
                angle += 6.283185307179586D;
                if (flag) {
                    return angle;
                }
            }

            return angle;
        }

        while (angle >= 6.283185307179586D) {
            angle -= 6.283185307179586D;
            if (flag) {
                return angle;
            }
        }

        return angle;
    }

    /**
     * Lets the inner classes read the outer graph field.
     */
    static LayoutGraph getGraph(CircularLayouter circularLayouter) {
        return circularLayouter.graph;
    }

    /**
     * Lets AngleComparator ask whether ties should be broken by edge direction.
     */
    static boolean isBalanceAngles(CircularLayouter circularLayouter) {
        return circularLayouter.balanceAngles;
    }

    static {
        defaultNodeKey = LayoutState.DEFAULT_NODE_KEY;
    }

    class AngleComparator implements Comparator {
        /**
         * Receives the out angles in degrees; this is the primary sort key.
         */
        EdgeMap angles;
        /**
         * Receives the edge directions in radians, used only to break ties while balancing.
         */
        EdgeMap outAngles;
        Node centerNode;

        AngleComparator(EdgeMap angles, EdgeMap outAngles, Node centerNode) {
            super();
            this.angles = angles;
            this.outAngles = outAngles;
            this.centerNode = centerNode;
        }

        /**
         * Equal out angles count as equal unless balancing is on.
         */
        public int compare(Object object, Object object1) {
            Edge first = (Edge) object;
            Edge second = (Edge) object1;
            int result = Comparators.compare(this.angles.getDouble(first), this.angles.getDouble(second));
            if (result != 0) {
                return result;
            } else if (CircularLayouter.isBalanceAngles(CircularLayouter.this)) {
                double firstAngle = this.outAngles.getDouble(first);
                double secondAngle = this.outAngles.getDouble(second);
                // For edges leaving the center node, directions below the tie angle plus π are
                // lifted by a full turn, so the order starts on the opposite side. Example: a tie
                // at 0 degrees gives base π; directions π/2 and 3π/2 become 5π/2 and 3π/2, so the
                // second sorts first.
                if (first.source() == this.centerNode) {
                    double base = CircularLayouter.normalizeAngle(Angles.toRadians(this.angles.getDouble(first)) + Math.PI);
                    firstAngle = CircularLayouter.normalizeAngle(firstAngle);
                    secondAngle = CircularLayouter.normalizeAngle(secondAngle);
                    if (firstAngle < base) {
                        firstAngle += 6.283185307179586D;
                    }

                    if (secondAngle < base) {
                        secondAngle += 6.283185307179586D;
                    }
                }

                if (firstAngle > secondAngle) {
                    return 1;
                } else {
                    return secondAngle > firstAngle ? -1 : 0;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Keeps a label box as an offset from its node's center, so the box follows the node wherever
     * it is moved. The only construction in this class passes null as owner.
     */
    class LabelBox {
        private Node owner;
        private Node node;
        private Rectangle2 offset;

        public LabelBox(Node owner, Node node, Rectangle2 box) {
            super();
            this.owner = owner;
            this.node = node;
            // Reads the outer graph, so a LabelBox can only be built after layoutGraph has set it.
            Point2 center = CircularLayouter.getGraph(CircularLayouter.this).getCenter(node);
            this.offset = new Rectangle2(box.getX() - center.getX(), box.getY() - center.getY(), box.getWidth(), box.getHeight());
        }

        public Node getNode() {
            return this.node;
        }

        public Rectangle2 getOffsetBox() {
            return this.offset;
        }

        public Rectangle2 getAbsoluteBox() {
            Point2 center = CircularLayouter.getGraph(CircularLayouter.this).getCenter(this.node);
            return new Rectangle2(center.getX() + this.offset.getX(), center.getY() + this.offset.getY(), this.offset.getWidth(), this.offset.getHeight());
        }

        public Node getOwner() {
            return this.owner;
        }
    }

    /**
     * Collects pairs of boxes that come too close. minDistance is the layouter's margin and
     * softDistance the capped label margin. Once set, overlapFound stays true.
     */
    static class OverlapChecker implements RectIntersections.Handler {
        private double minDistance;
        private double softDistance;
        private NodeMap movable;
        private boolean overlapFound;

        OverlapChecker(double minDistance, double softDistance, NodeMap movable) {
            super();
            this.overlapFound = false;
            this.minDistance = minDistance;
            this.softDistance = softDistance;
            this.movable = movable;
        }

        public boolean hasOverlap() {
            return this.overlapFound;
        }

        public void check(Object rect0, Object rect1) {
            CircularLayouter.ConflictEdge first = (CircularLayouter.ConflictEdge) rect0;
            CircularLayouter.ConflictEdge second = (CircularLayouter.ConflictEdge) rect1;
            // Boxes of the same node, such as a node and its own label, never conflict.
            if (first.getEdgeNode() == second.getEdgeNode()) {
                return;
            }

            // Pairs in which neither node is movable are ignored, so fixed nodes never stop the
            // relaxation among themselves.
            if (this.movable.getBool(first.getEdgeNode()) || this.movable.getBool(second.getEdgeNode())) {
                double distance = RectUtil.distance(first.getToBox(), second.getToBox());
                // Two node boxes are judged by the full margin alone. Example: with margin 10,
                // boxes 8 apart count as an overlap.
                if (first.isNodeKind() && second.isNodeKind()) {
                    if (!(distance < this.minDistance)) {
                        return;
                    }

                    this.overlapFound = true;
                    if (!BaseLayouter.toggle) {
                        return;
                    }
                }

                // Pairs that involve a label count only when closer than the label margin.
                // Example: with label margin 2, a label 3 away from another node passes.
                if (distance < this.softDistance) {
                    this.overlapFound = true;
                }

            }
        }
    }

    /**
     * Pairs a box expanded by half the margin with the exact box of the same node or label.
     * OverlapChecker measures distances between the exact boxes. Kind 0 marks a node and kind 1 a
     * label.
     */
    static class ConflictEdge implements LayoutRect {
        static final byte TYPE_NODE = 0;
        static final byte TYPE_LABEL = 1;
        private Rectangle2 fromBox;
        private Rectangle2 toBox;
        private Node edgeNode;
        private byte kind;

        ConflictEdge(Rectangle2 fromBox, Rectangle2 toBox, Node edgeNode, byte kind) {
            super();
            this.fromBox = fromBox;
            this.toBox = toBox;
            this.edgeNode = edgeNode;
            this.kind = kind;
        }

        public boolean isNodeKind() {
            return this.kind == 0;
        }

        public Node getEdgeNode() {
            return this.edgeNode;
        }

        public Rectangle2 getToBox() {
            return this.toBox;
        }

        public Rectangle2 getFromBox() {
            return this.fromBox;
        }
    }
}
