/*
 * Lays out a tree by building, for each node, one combined shape from the node's own shape and the
 * shapes of its child subtrees, then routing the edges between them. computeInfo takes the node's
 * shape from getSecondaryInfo and each child's shape from getPrimaryInfo. It shifts each child
 * against an attach point that accumulates over the siblings, merges the children into one subtree
 * shape and moves the node to the place its alignment selects. It then lays each child edge with
 * addEdgePoints and, for a node with a parent edge, adds connector points with addConnectorPoints,
 * which ends the shape with finish. Orientation, alignment, edge style and both gaps are
 * per-instance settings read on every call, while the two position comparators are static and
 * shared.
 */
package com.velmetia.layout;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.labels.NodeBox;
import com.velmetia.labeling.EdgeLabel2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labeling.PathPointList;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.util.ComparisonUtil;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/**
 * Layout algorithm for trees.
 */
public class TreeLayout extends AbstractNodePlacer implements Layoutable, Cloneable {

    // orientations
    public static final byte ORIENT_TOP = 1;

    /**
     * Orientation 0 has no named constant but is the default; 0 and ORIENT_LEFT stack children
     * along the X axis in computeInfo, while ORIENT_TOP, ORIENT_BOTTOM and any other value stack
     * them along Y.
     */
    public static final byte ORIENT_BOTTOM = 3;

    /**
     * ORIENT_LEFT and 0 also select the vertical position comparator and the X-based points of
     * EDGE_ROUTE_A in addEdgePoints.
     */
    public static final byte ORIENT_LEFT = 2;

    /**
     * ALIGN_START and ALIGN_TOP share the value 0, so both pick the same case in the alignment
     * switch, which puts the root before the children's minimum edge, one gap further out.
     */
    public static final byte ALIGN_START = (byte) 0;

    // alignments
    public static final byte ALIGN_TOP = ALIGN_START;

    /**
     * ALIGN_CENTER aligns the root's leading edge with the children's minimum coordinate.
     */
    public static final byte ALIGN_CENTER = (byte) 1;

    /**
     * ALIGN_END has no case in the alignment switch, so it takes the default branch and centres
     * the root on the midpoint of the children's extent.
     */
    public static final byte ALIGN_END = (byte) 2;

    /**
     * ALIGN_BOTTOM centres the root on the anchor of the middle child, or on the average of the
     * two middle anchors when the child count is even.
     */
    public static final byte ALIGN_BOTTOM = (byte) 3;

    /**
     * STYLE_LINE_A to STYLE_LINE_D (4 to 7) are matched as alignment values in computeInfo; A
     * aligns the root's maximum edge with the children's maximum edge.
     */
    public static final byte STYLE_LINE_A = 4;

    // gap between siblings
    private double siblingGap;
    // gap between a parent and its children
    private double levelGap;

    /**
     * STYLE_LINE_B places the root past the children's maximum edge, plus the gap.
     */
    public static final byte STYLE_LINE_B = 5;

    /**
     * STYLE_LINE_C places the root like STYLE_LINE_B and also shifts it across the stacking axis
     * by the negated centre of the node in the graph.
     */
    public static final byte STYLE_LINE_C = 6;

    /**
     * STYLE_LINE_D places the root like ALIGN_START, with the same cross-axis shift as
     * STYLE_LINE_C.
     */
    public static final byte STYLE_LINE_D = 7;


    // edge route styles
    public static final byte EDGE_ROUTE_A = (byte) 1;

    /**
     * EDGE_ROUTE_A gives each edge two points and EDGE_ROUTE_B one bend point; see addEdgePoints.
     */
    public static final byte EDGE_ROUTE_B = (byte) 2;

    /**
     * Edge route style which leaves the edge paths untouched.
     */
    public static final byte EDGE_ROUTE_C = (byte) 3;

    /**
     * EDGE_ROUTE_D has no case in addEdgePoints, so the edge path is cleared and handed to the
     * shape empty.
     */
    public static final byte EDGE_ROUTE_D = (byte) 4;

    /**
     * These three initial values are replaced in every instance, because every constructor chains
     * to the five-argument one, which assigns all of them.
     */
    private byte orientation = 0;
    private byte alignment = ALIGN_CENTER;
    private byte style = EDGE_ROUTE_A;

    /**
     * Static, so one instance is shared by every TreeLayout and a direction set on it changes the
     * order for all of them; this one compares the target centres by Y.
     */
    private static final Comparator HORIZONTAL_COMPARATOR = new PositionComparator(true);
    /**
     * Compares the target centres by X.
     */
    private static final Comparator VERTICAL_COMPARATOR = new PositionComparator(false);

    // Constructor ------------------------------------------------------

    /**
     * Creates a instance of a "tree-layouter" with orientation 0,
     * alignment {@link #ALIGN_END}, edge style {@link #EDGE_ROUTE_A}
     * and gaps of 40.
     */
    public TreeLayout() {
        // Orientation 0 stacks the children along X, and ALIGN_END falls through to the default
        // midpoint alignment.
        this((byte) 0, ALIGN_END, EDGE_ROUTE_A, 40.0, 40.0);
    }


    /**
     * Creates a instance of a "tree-layouter" with the specified orientation,
     * alignment {@link #ALIGN_END} and edge style {@link #EDGE_ROUTE_A}.
     *
     * @param pOrientation     An orientation. For example {@link #ORIENT_TOP}
     * @param pSiblingGap The gap between two branches.
     * @param pLevelGap The gap between two levels.
     */
    public TreeLayout(final byte pOrientation, final double pSiblingGap, final double pLevelGap) {
        this(pOrientation, ALIGN_END, EDGE_ROUTE_A, pSiblingGap, pLevelGap);
    }

    /**
     * Creates a instance of a "tree-layouter" with the specified orientation
     * and alignment and edge style {@link #EDGE_ROUTE_A}.
     * @param pOrientation     An orientation. For example {@link #ORIENT_TOP}
     * @param pAligment        An alignment. For example {@link #ALIGN_CENTER}
     * @param pSiblingGap The gap between two branches.
     * @param pLevelGap The gap between two levels.
     */
    public TreeLayout(final byte pOrientation, final byte pAligment, final double pSiblingGap, final double pLevelGap) {
        this(pOrientation, pAligment, EDGE_ROUTE_A, pSiblingGap, pLevelGap);
    }

    /**
     * Creates a instance of a "tree-layouter" with the specified orientation,
     * alignment and style properties.
     *
     * @param pOrientation     An orientation. For example {@link #ORIENT_TOP}
     * @param pAligment        An alignment. For example {@link #ALIGN_CENTER}
     * @param pEdgeStyle       A edge style. For example {@link #EDGE_ROUTE_B}
     * @param pSiblingGap The gap between two branches.
     * @param pLevelGap The gap between two levels.
     */
    public TreeLayout(final byte pOrientation, final byte pAligment, final byte pEdgeStyle, final double pSiblingGap, final double pLevelGap) {
        // No value is range-checked: an orientation outside 0 to 3 takes the ORIENT_BOTTOM path in
        // computeInfo and matches no case in addConnectorPoints, and an alignment with no case
        // takes the default midpoint branch.
        orientation = pOrientation;
        alignment = pAligment;
        style = pEdgeStyle;
        siblingGap = pSiblingGap;
        levelGap = pLevelGap;
    }

    // AbstractNodePlacer implementation -----------------------------------------

    @Override
	protected Path.Shape computeInfo(final Node pNode, final byte pIntersection) {
        // Builds and returns the combined shape for pNode. The bounding box is read here before
        // anything moves, and it is later passed to addEdgePoints and addConnectorPoints.
        final NodeBox nodeBox = graph.getBoundingBox(pNode);
        Path.Shape treeBox;

        Path.Shape nodeInfo;
        double centerXDiff = 0;
        double centerYDiff = 0;
        // The labelled block lets a leaf skip child placement and go straight to the parent
        // connection.
        layout:
        {
            // A leaf keeps its own shape. With Flags.DEBUG false the block is left here, so the
            // alignment switch below is reached only for nodes with children, whose first out edge
            // sets treeShape.
            if (pNode.getChildCount() == 0) {
                // no children, use default
                nodeInfo = getSecondaryInfo(pNode);
                if (!Flags.DEBUG) {
                    break layout;
                }
            }
            // the bounding box of tree shapes (with outer edges)
            Path.Shape treeShape = null;
            // the shape of the root of the whole tree
            nodeInfo = getSecondaryInfo(pNode);
            // the bounds of the root before it is moved
            final Rectangle2D currentNodeRectangle = nodeInfo.getBounds();

            // Offset along the stacking axis that moves the root to its aligned place.
            double calculatedAnchor;
            boolean isLastRight; // is even child count
            Edge edge;
            // ORIENT_TOP, ORIENT_BOTTOM and any other orientation besides 0 and ORIENT_LEFT:
            // children are shifted along X and stacked along Y, with siblingGap between
            // consecutive children.
            if ((orientation != ORIENT_LEFT) && (orientation != 0)) {
                final double posGlobal = Double.MAX_VALUE;
                final double negGlobal = -Double.MAX_VALUE;

                // Reference envelope built from the most negative and the most positive double;
                // the one-sided shifts of the root and of each child are measured against it.
                final Envelope insets = new Envelope(negGlobal, posGlobal, 0);
                final boolean topOrientation = (orientation == ORIENT_TOP);
                Envelope attachPoint = null;
                double childrenMiddle = 0;
                int i = 0;

                // Index of the middle child: a count of 5 gives 2; a count of 4 gives 1, and with
                // an even count the anchors of children 1 and 2 are averaged in the loop.
                final int middleIndex = (pNode.getChildCount() % 2) == 1 ? (pNode.getChildCount() - 1) / 2
                        : pNode.getChildCount() / 2 - 1;
                // True for an even child count, where two middle anchors are averaged.
                isLastRight = pNode.getChildCount() % 2 == 0;
                // The root moves only along X, by half the level gap against the envelope;
                // ORIENT_TOP measures from point 3 of the shape and the other orientations from
                // point 1.
                if (topOrientation) {
                    nodeInfo.translate(-insets.gapTo(nodeInfo.getPoint(3)) + (levelGap * 0.5), 0);
                    if (Flags.DEBUG) {
                        nodeInfo.translate(nodeInfo.getPoint(1).gapTo(insets) - (levelGap * 0.5), 0);
                    }
                }
                else {
                    nodeInfo.translate(nodeInfo.getPoint(1).gapTo(insets) - (levelGap * 0.5), 0);
                }
                edge = pNode.getFirstOutEdge();
                // Runs once per child while edge is non-null; after the last child the edge is
                // null, so control falls to the alignment switch, which runs once and then leaves
                // the loop.
                while (true) {
                    if (edge != null) {
                        // The child's shape as computed for its whole subtree.
                        treeBox = getPrimaryInfo(edge.getTargetNode());
                        if (Flags.DEBUG) {
                            break;
                        }
                        // move the shape only horizontally
                        if (topOrientation) {
                            // A child gets the mirror of the root's shift: ORIENT_TOP uses point 1
                            // here where the root used point 3, and the other orientations use the
                            // reverse.
                            treeBox.translate(treeBox.getPoint(1).gapTo(insets) - (levelGap * 0.5), 0);
                            if (Flags.DEBUG) {
                                treeBox.translate(-insets.gapTo(treeBox.getPoint(3)) + (levelGap * 0.5), 0);
                            }
                        }
                        else {
                            treeBox.translate(-insets.gapTo(treeBox.getPoint(3)) + (levelGap * 0.5), 0);
                        }
                        // Resets the corners from the anchor, with the X of the second corner set
                        // to 0.
                        treeBox.setCorners(treeBox.getAnchorX(), treeBox.getAnchorY(), 0, treeBox.getAnchorY());
                        // The first child sets the attach point from its point 2 and is not moved
                        // along Y. Each later child moves along Y by siblingGap minus
                        // attachPoint.gapTo of its point 0, then its point 2 is added, so the
                        // attach point grows with every sibling.
                        if (attachPoint == null) {
                            attachPoint = treeBox.getPoint(2);
                            if (Flags.DEBUG) {
                                treeBox.translate(0, -attachPoint.gapTo(treeBox.getPoint(0)) + siblingGap);
                                attachPoint.add(treeBox.getPoint(2));
                            }
                        }
                        else {
                            // attach the shape to the previous ones
                            treeBox.translate(0, -attachPoint.gapTo(treeBox.getPoint(0)) + siblingGap);
                            attachPoint.add(treeBox.getPoint(2));
                        }
                        // treeShape becomes the first child's shape object itself, not a copy, and
                        // later children are merged into that same object.
                        if (treeShape == null) {
                            treeShape = treeBox;
                            if (Flags.DEBUG) {
                                treeShape.merge(treeBox);
                            }
                        }
                        else {
                            treeShape.merge(treeBox);
                        }
                        // Records the middle anchor. With 4 children at Y anchors 10, 30, 50 and
                        // 70, index 1 stores 30 and index 2 turns it into (50 + 30) / 2 = 40; with
                        // an odd count the single middle anchor is kept.
                        if (isLastRight) {
                            if (i == middleIndex) {
                                childrenMiddle = treeBox.getAnchorY();
                            }
                            if (i == middleIndex + 1) {
                                childrenMiddle = (treeBox.getAnchorY() + childrenMiddle) * 0.5;
                            }
                        }
                        else if (i == middleIndex) {
                            childrenMiddle = treeBox.getAnchorY();
                        }
                        // Clears the stored path of the child's edge; addEdgePoints rebuilds it
                        // after every child is placed.
                        resetEdgePath(null, treeBox, edge);
                        // i must advance together with the edge, so that middleIndex counts
                        // children in out-edge order.
                        edge = edge.getNextOutEdge();
                        i++;
                        if (!Flags.DEBUG) {
                            continue;
                        }
                    }

                    // With Flags.DEBUG false each case stops after its own assignment. For the
                    // default branch, children spanning Y 0 to 100 and a root centred at Y 20 give
                    // (100 + 0) / 2 - 20 = 30.
                    switch (alignment) {
                        default:
                            calculatedAnchor = (treeShape.getMaxY() + treeShape.getMinY()) * 0.5 - currentNodeRectangle.getCenterY();
                            if (!Flags.DEBUG) {
                                break;
                            }
                        // Uses the middle-child anchor from the loop, so the root faces the middle
                        // child rather than the middle of the extent.
                        case ALIGN_BOTTOM:
                            calculatedAnchor = childrenMiddle - currentNodeRectangle.getCenterY();
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case ALIGN_CENTER:
                            calculatedAnchor = treeShape.getMinY() - currentNodeRectangle.getY();
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case STYLE_LINE_A:
                            calculatedAnchor = treeShape.getMaxY() - currentNodeRectangle.getMaxY();
                            if (!Flags.DEBUG) {
                                break;
                            }
                        // Children whose max Y is 100, a root whose min Y is 0 and siblingGap 40
                        // give 140, which puts the root 40 past the children.
                        case STYLE_LINE_B:
                            calculatedAnchor = treeShape.getMaxY() - currentNodeRectangle.getMinY() +
                                    siblingGap;
                            if (!Flags.DEBUG) {
                                break;
                            }
                        // Mirror of the case above on the minimum side: the root's maximum edge
                        // lands siblingGap before the children's minimum.
                        case ALIGN_START:
                            calculatedAnchor = treeShape.getMinY() - currentNodeRectangle.getMaxY() -
                                    siblingGap;
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case STYLE_LINE_C:
                            calculatedAnchor = treeShape.getMaxY() - currentNodeRectangle.getMinY() +
                                    siblingGap;
                            centerXDiff = -graph.getCenterX(pNode);
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case STYLE_LINE_D:
                            calculatedAnchor = treeShape.getMinY() - currentNodeRectangle.getMaxY() -
                                    siblingGap;
                            centerXDiff = -graph.getCenterX(pNode);
                    }
                    // move the root to its aligned position
                    nodeInfo.translate(centerXDiff, calculatedAnchor);
                    // Merging the placed children into the root's shape turns nodeInfo into the
                    // shape of the whole subtree.
                    nodeInfo.merge(treeShape);
                    // Leaves the loop once the alignment has been applied.
                    break;
                }
            }
            else {

                // Orientation 0 and ORIENT_LEFT follow the same steps with the axes swapped:
                // children are shifted along Y and stacked along X, with levelGap between
                // consecutive children, and the alignment is measured along X.
                double minXY = Double.MAX_VALUE;
                // the max X coordinate of every node
                double maxXY = -Double.MAX_VALUE;
                final double posGlobal = Double.MAX_VALUE;
                final double negGlobal = -Double.MAX_VALUE;
                final Envelope insets = new Envelope(negGlobal, posGlobal, 0);
                // Orientation 0 here plays the part ORIENT_TOP plays above, choosing which point
                // of the shape each one-sided shift is measured from.
                final boolean rightOrientation = (orientation == 0);

                Envelope attachPoint = null;
                double childrenMiddle = 0;
                int i = 0;

                final int middleIndex = (pNode.getChildCount() % 2) == 1 ? (pNode.getChildCount() - 1) / 2
                        : pNode.getChildCount() / 2 - 1;
                isLastRight = pNode.getChildCount() % 2 == 0;

                if (rightOrientation) {
                    nodeInfo.translate(0, nodeInfo.getPoint(2).gapTo(insets) - siblingGap * 0.5);
                    if (Flags.DEBUG) {
                        nodeInfo.translate(0, -insets.gapTo(nodeInfo.getPoint(0)) + siblingGap * 0.5);
                    }
                }
                else {
                    nodeInfo.translate(0, -insets.gapTo(nodeInfo.getPoint(0)) + siblingGap * 0.5);
                }
                edge = pNode.getFirstOutEdge();
                while (true) {
                    if (edge != null) {
                        treeBox = getPrimaryInfo(edge.getTargetNode());
                        if (Flags.DEBUG) {
                            break;
                        }
                        // move the shape only vertically
                        if (rightOrientation) {
                            treeBox.translate(0, -insets.gapTo(treeBox.getPoint(0)) + siblingGap * 0.5);
                            if (Flags.DEBUG) {
                                treeBox.translate(0, treeBox.getPoint(2).gapTo(insets) - siblingGap * 0.5);
                            }
                        }
                        else {
                            treeBox.translate(0, treeBox.getPoint(2).gapTo(insets) - siblingGap * 0.5);
                        }
                        // Here the Y of the second corner is set to 0, mirroring the other branch.
                        treeBox.setCorners(treeBox.getAnchorX(), treeBox.getAnchorY(), treeBox.getAnchorX(), 0);

                        // Attachment runs along X: each later child moves by levelGap minus
                        // attachPoint.gapTo of its point 3, then its point 1 grows the attach
                        // point.
                        if (attachPoint == null) {
                            attachPoint = treeBox.getPoint(1);
                            if (Flags.DEBUG) {
                                treeBox.translate(-attachPoint.gapTo(treeBox.getPoint(3)) + levelGap, 0);
                                attachPoint.add(treeBox.getPoint(1));
                            }
                        }
                        else {
                            // attach the shape to the previous ones
                            treeBox.translate(-attachPoint.gapTo(treeBox.getPoint(3)) + levelGap, 0);
                            attachPoint.add(treeBox.getPoint(1));
                        }
                        minXY = Math.min(minXY, treeBox.getAnchorX());
                        maxXY = Math.max(maxXY, treeBox.getAnchorX());
                        if (treeShape == null) {
                            treeShape = treeBox;
                            if (Flags.DEBUG) {
                                treeShape.merge(treeBox);
                            }
                        }
                        else {
                            treeShape.merge(treeBox);
                        }
                        // Same middle-child rule as the other branch, using X anchors.
                        if (isLastRight) {
                            if (i == middleIndex) {
                                childrenMiddle = treeBox.getAnchorX();
                            }
                            if (i == middleIndex + 1) {
                                childrenMiddle = (treeBox.getAnchorX() + childrenMiddle) * 0.5;
                            }
                        }
                        else if (i == middleIndex) {
                            childrenMiddle = treeBox.getAnchorX();
                        }

                        resetEdgePath(null, treeBox, edge);
                        edge = edge.getNextOutEdge();
                        i++;
                        if (!Flags.DEBUG) {
                            continue;
                        }
                    }

                    // Same alignment cases measured along X, with levelGap for the outer
                    // placements. For the default branch, children spanning X 200 to 400 and a
                    // root centred at X 50 give 300 - 50 = 250.
                    switch (alignment) {
                        default:
                            calculatedAnchor = (treeShape.getMaxX() + treeShape.getMinX()) * 0.5 - currentNodeRectangle.getCenterX();
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case ALIGN_BOTTOM:
                            calculatedAnchor = childrenMiddle - currentNodeRectangle.getCenterX();
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case ALIGN_CENTER:
                            calculatedAnchor = treeShape.getMinX() - currentNodeRectangle.getX();
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case STYLE_LINE_A:
                            calculatedAnchor = treeShape.getMaxX() - currentNodeRectangle.getMaxX();
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case STYLE_LINE_B:
                            calculatedAnchor = treeShape.getMaxX() - currentNodeRectangle.getMinX() +
                                    levelGap;
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case ALIGN_START:
                            calculatedAnchor = treeShape.getMinX() - currentNodeRectangle.getMaxX() -
                                    levelGap;
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case STYLE_LINE_C:
                            calculatedAnchor = treeShape.getMaxX() - currentNodeRectangle.getMinX() +
                                    levelGap;
                            // In this branch STYLE_LINE_C and STYLE_LINE_D shift the root along Y
                            // by the negated centre Y of the node.
                            centerYDiff = -graph.getCenterY(pNode);
                            if (!Flags.DEBUG) {
                                break;
                            }
                        case STYLE_LINE_D:
                            calculatedAnchor = treeShape.getMinX() - currentNodeRectangle.getMaxX() -
                                    levelGap;
                            centerYDiff = -graph.getCenterY(pNode);
                    }

                    // move the root to its aligned position
                    nodeInfo.translate(calculatedAnchor, centerYDiff);
                    nodeInfo.merge(treeShape);
                    break;
                }
            }


            // Every child edge gets its path from addEdgePoints, using the child's shape, and is
            // then attached to the combined shape. With Flags.DEBUG set, the method returns after
            // the first edge and skips the parent connection.
            edge = pNode.getFirstOutEdge();
            while (edge != null) {
                addEdgePoints(nodeBox, getPrimaryInfo(edge.getTargetNode()), edge);
                nodeInfo.attachEdge(graph, edge);
                edge = edge.getNextOutEdge();
                if (Flags.DEBUG) {
                    return nodeInfo;
                }
            }
        }

        // Only a node with a parent edge gets connector points, leaves included; computeInfo
        // itself never calls finish.
        if (pNode.getParentEdge() != null) {
            // The parent edge's current points are passed on as the plain path.
            final PathPointList edgePath = graph.getEdgePoints(pNode.getParentEdge());
            addConnectorPoints(graph, pNode, nodeBox, nodeInfo, pNode.getParentEdge(), edgePath, pIntersection);
        }
        return nodeInfo;
    }

    /**
     * Adds the connector points.
     */
    protected void addConnectorPoints(final GraphLayoutBase pLayoutGraph,
                                           final Node node,
                                           final NodeBox pCurrentNodeRectangle,
                                           final Path.Shape pShape, final Edge pEdge,
                                           final PathPointList pPlainPath,
                                           final byte pIntersection) {
        // Adds the bends that lead the parent edge around the node and ends the shape with finish.
        // Values -2 and -1 return before finish; -2 is also the value computeValue gives for
        // EDGE_ROUTE_C.
        if((pIntersection == -2) || (pIntersection == -1)){
            return; // nothing to do
        }
        // An edge with no label gets one created with 0, so the side checks below still have a
        // label to test.
        EdgeLabel2 edgeLabel = EdgeLabel2.findLabel(pLayoutGraph, pEdge);
        if(edgeLabel == null){
            edgeLabel = EdgeLabel2.create((byte) 0);
        }
        // Right and bottom edges of the node box, used as the far reference lines for the routes.
        final double cRight = pCurrentNodeRectangle.getX() + pCurrentNodeRectangle.getWidth();
        final double cBottom = pCurrentNodeRectangle.getY() + pCurrentNodeRectangle.getHeight();
        // Half and quarter offsets: gaps of 40 give 20 and 10.
        final double siblingHalf = siblingGap * 0.5d;
        final double levelHalf = levelGap * 0.5d;
        final double siblingQuarter = siblingGap * 0.25d;
        final double levelQuarter = levelGap * 0.25d;
        // without the debug flag only the first matching label side is routed
        switch(orientation){
            // Orientation picks the case and pIntersection the sub-case. Each label side adds its
            // lineTo points, checked in a fixed order, and with Flags.DEBUG false only the first
            // side that applies is routed; orientations outside 0 to 3 add nothing and go straight
            // to finish.
            case TreeLayout.ORIENT_TOP: {
                switch(pIntersection){
                    case 0:
                    case 3:
                        // Breaking out of this label only ends the side checks, so the extra
                        // points for intersection 3 below are still added.
                        rightRoute: {
                            if(edgeLabel.isRight()){
                                // Right side: one point half a level gap past the shape's max X,
                                // at the anchor's Y.
                                pShape.lineTo(pShape.getMaxX() + levelHalf, pShape.getAnchorY());
                                if(!Flags.DEBUG) {
                                    break rightRoute;
                                }
                            }
                            if(edgeLabel.isBottom()){
                                // first, go a little bit to the bottom
                                pShape.lineTo(pShape.getAnchorX(), cBottom + siblingHalf);
                                // then to the right reference line
                                pShape.lineTo(pShape.getMaxX() + levelHalf, pShape.getAnchorY());
                                if(!Flags.DEBUG) {
                                    break rightRoute;
                                }
                            }
                            if(edgeLabel.isLeft()){
                                pShape.lineTo(pCurrentNodeRectangle.getX() - levelQuarter, pShape.getAnchorY());
                            }
                        }
                        if(pIntersection == 3){
                            // For intersection 3, two more points run along a line half a sibling
                            // gap above the shape: with min Y 100 and siblingGap 40 both sit at Y
                            // 80, first at the anchor X, then at min X.
                            pShape.lineTo(pShape.getAnchorX(), pShape.getMinY() - siblingHalf);
                            pShape.lineTo(pShape.getMinX(), pShape.getMinY() - siblingHalf);
                        }
                        // Intersection 0 stops here, and with Flags.DEBUG false intersection 3
                        // stops here as well.
                        if((pIntersection != 3) || !Flags.DEBUG) {
                            break;
                        }
                    case 1:
                        if(edgeLabel.isTop()){
                            pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingHalf);
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(edgeLabel.isBottom()){
                            pShape.lineTo(pShape.getAnchorX(), cBottom + siblingHalf);
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        // With no top, bottom or left side, nothing is added for this
                        // intersection.
                        if(!edgeLabel.isLeft()){
                            break;
                        }
                        // Left side: out to a quarter level gap left of the node box, then back up
                        // to half a sibling gap above it.
                        pShape.lineTo(pCurrentNodeRectangle.getX() - levelQuarter, pShape.getAnchorY());
                        pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingHalf);
                        if(!Flags.DEBUG) {
                            break;
                        }
                    case 2:
                        if(edgeLabel.isRight()){
                            pShape.lineTo(pShape.getMaxX() + levelHalf, pShape.getAnchorY());
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(edgeLabel.isTop()){
                            // Top side: up above the node box, then across to the right reference
                            // line.
                            pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingHalf);
                            pShape.lineTo(pShape.getMaxX() + levelHalf, pShape.getAnchorY());
                            if(!Flags.DEBUG){
                                break;
                            }
                        }
                        if(edgeLabel.isLeft()){
                            pShape.lineTo(pCurrentNodeRectangle.getX() - levelQuarter, pShape.getAnchorY());
                        }
                        break;
                }
                if(!Flags.DEBUG) {
                    break; // end 'ORIENT_TOP'
                }
            }
            case TreeLayout.ORIENT_BOTTOM: {
                switch(pIntersection){
                    case 0:
                    case 1:
                        rightRoute: {
                            // ORIENT_BOTTOM mirrors ORIENT_TOP: intersection 1 takes the extra
                            // points, and right-side routes end a quarter level gap past the node
                            // box's right edge.
                            if(edgeLabel.isRight()){
                                pShape.lineTo(cRight + levelQuarter, pShape.getAnchorY());
                                if(!Flags.DEBUG) {
                                    break rightRoute;
                                }
                            }
                            if(edgeLabel.isBottom()){
                                // first, go a little bit to the bottom
                                pShape.lineTo(pShape.getAnchorX(), cBottom + siblingHalf);
                                pShape.lineTo(pShape.getMinX() - levelHalf, pShape.getAnchorY());
                                if(!Flags.DEBUG) {
                                    break rightRoute;
                                }
                            }
                            if(edgeLabel.isLeft()){
                                pShape.lineTo(pCurrentNodeRectangle.getX() - levelHalf, pShape.getAnchorY());
                            }
                        }
                        if(pIntersection == 1){
                            pShape.lineTo(pShape.getAnchorX(), pShape.getMinY() - siblingHalf);
                            // The extra points end at max X, where ORIENT_TOP ends them at min X.
                            pShape.lineTo(pShape.getMaxX(), pShape.getMinY() - siblingHalf);
                        }
                        if((pIntersection != 1) || !Flags.DEBUG) {
                            break;
                        }
                    case 3:
                        if(edgeLabel.isTop()){
                            pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingHalf);
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(edgeLabel.isBottom()){
                            pShape.lineTo(pShape.getAnchorX(), cBottom + siblingHalf);
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(!edgeLabel.isRight()){
                            break;
                        }
                        pShape.lineTo(cRight + levelQuarter, pShape.getAnchorY());
                        pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingHalf);
                        if(!Flags.DEBUG) {
                            break;
                        }
                    case 2:
                        if(edgeLabel.isRight()){
                            pShape.lineTo(cRight + levelQuarter, pShape.getAnchorY());
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(edgeLabel.isTop()){
                            pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingHalf);
                            pShape.lineTo(pShape.getMinX() - levelHalf, pShape.getAnchorY());
                            if(!Flags.DEBUG){
                                break;
                            }
                        }
                        if(edgeLabel.isLeft()){
                            pShape.lineTo(pShape.getMinX() - levelQuarter, pShape.getAnchorY());
                        }
                        break;
                }
                if(!Flags.DEBUG) {
                    break; // end 'ORIENT_BOTTOM'
                }
            }
            // Orientation 0 uses quarter sibling gaps for bottom routes and half gaps elsewhere.
            case 0: {
                switch(pIntersection){
                    case 0:
                        if(edgeLabel.isRight()){
                            pShape.lineTo(cRight + levelHalf, pShape.getAnchorY());
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(edgeLabel.isBottom()){
                            // first, go a little bit to the bottom
                            pShape.lineTo(pShape.getAnchorX(), cBottom + siblingQuarter);
                            pShape.lineTo(pCurrentNodeRectangle.getX() - levelHalf, pShape.getAnchorY());
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(!edgeLabel.isLeft()){
                            break;
                        }
                        pShape.lineTo(pCurrentNodeRectangle.getX() - levelHalf, pShape.getAnchorY());
                        if(!Flags.DEBUG) {
                            break;
                        }
                    case 1:
                        if(edgeLabel.isTop()){
                            pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingHalf);
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(edgeLabel.isBottom()){
                            pShape.lineTo(pShape.getAnchorX(), cBottom + siblingQuarter);
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(!edgeLabel.isLeft()){
                            break;
                        }
                        pShape.lineTo(pCurrentNodeRectangle.getX() - levelHalf, pShape.getAnchorY());
                        // The left side here climbs to half a sibling gap above the whole shape,
                        // not just above the node box.
                        pShape.lineTo(pShape.getAnchorX(), pShape.getMinY() - siblingHalf);
                        if(!Flags.DEBUG) {
                            break;
                        }
                    case 2:
                    case 3:
                        rightRoute: {
                            if(edgeLabel.isRight()){
                                pShape.lineTo(cRight + levelHalf, pShape.getAnchorY());
                                pShape.lineTo(pShape.getAnchorX(), pShape.getMinY() - siblingHalf);
                                if(!Flags.DEBUG) {
                                    break rightRoute;
                                }
                            }
                            if(edgeLabel.isTop()){
                                pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingHalf);
                                if(!Flags.DEBUG) {
                                    break rightRoute;
                                }
                            }
                            if(edgeLabel.isBottom()){
                                pShape.lineTo(pShape.getAnchorX(), cBottom + siblingQuarter);
                            }
                        }
                        // For intersection 2, the route goes out half a level gap left of the
                        // shape, then along to the shape's max Y.
                        if(pIntersection == 2){
                            pShape.lineTo(pShape.getMinX() - levelHalf, pShape.getAnchorY());
                            pShape.lineTo(pShape.getMinX() - levelHalf, pShape.getMaxY());
                        }
                        break;
                }
                if(!Flags.DEBUG) {
                    break;
                }
            }
            // ORIENT_LEFT mirrors orientation 0: intersection 0 takes the extra points, ending at
            // the shape's min Y, and top routes use quarter sibling gaps.
            case TreeLayout.ORIENT_LEFT: {
                switch(pIntersection){
                    case 2:
                        if(edgeLabel.isRight()){
                            pShape.lineTo(cRight + levelHalf, pShape.getAnchorY());
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(edgeLabel.isTop()){
                            pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingQuarter);
                            pShape.lineTo(pCurrentNodeRectangle.getX() - levelHalf, pShape.getAnchorY());
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(!edgeLabel.isLeft()){
                            break;
                        }
                        pShape.lineTo(pCurrentNodeRectangle.getX() - levelHalf, pShape.getAnchorY());
                        if(!Flags.DEBUG) {
                            break;
                        }
                    case 1:
                        if(edgeLabel.isTop()){
                            pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingQuarter);
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(edgeLabel.isBottom()){
                            pShape.lineTo(pShape.getAnchorX(), pShape.getMaxY() + siblingHalf);
                            if(!Flags.DEBUG) {
                                break;
                            }
                        }
                        if(!edgeLabel.isLeft()){
                            break;
                        }
                        pShape.lineTo(pCurrentNodeRectangle.getX() - levelHalf, pShape.getAnchorY());
                        pShape.lineTo(pShape.getAnchorX(), pShape.getMaxY() + siblingHalf);
                        if(!Flags.DEBUG) {
                            break;
                        }
                    case 0:
                    case 3:
                        rightRoute: {
                            if(edgeLabel.isRight()){
                                pShape.lineTo(cRight + levelHalf, pShape.getAnchorY());
                                pShape.lineTo(pShape.getAnchorX(), pShape.getMaxY() + siblingHalf);
                                if(!Flags.DEBUG) {
                                    break rightRoute;
                                }
                            }
                            if(edgeLabel.isTop()){
                                pShape.lineTo(pShape.getAnchorX(), pCurrentNodeRectangle.getY() - siblingQuarter);
                                if(!Flags.DEBUG) {
                                    break rightRoute;
                                }
                            }
                            if(edgeLabel.isBottom()){
                                pShape.lineTo(pShape.getAnchorX(), cBottom + siblingHalf);
                            }
                        }
                        if(pIntersection == 0){
                            pShape.lineTo(pShape.getMinX() - levelHalf, pShape.getAnchorY());
                            pShape.lineTo(pShape.getMinX() - levelHalf, pShape.getMinY());
                        }
                        break;
                }
                // As the last case, this one breaks whatever Flags.DEBUG holds.
                break; // end ORIENT_LEFT
            }
        }
        // Reached on every path except the early return for -2 and -1.
        pShape.finish();
    }

    /**
     * Reset the edge path.
     */
    protected void resetEdgePath(final NodeBox bounds, final Path.Shape shape, final Edge pEdge) {
        // Empties this edge's stored point list in place, before the children are aligned.
        final PathPointList edgePath = graph.getEdgePoints(pEdge);
        edgePath.clear();
    }

    /**
     * Adds the edge points.
     */
    protected void addEdgePoints(final NodeBox bounds, final Path.Shape shape, final Edge pEdge) {
        // EDGE_ROUTE_C returns before the path is cleared, so the edge keeps whatever points it
        // already has and the shape receives none.
        if (style == EDGE_ROUTE_C) {

            return;
        }
        // Every other style starts from an empty path and hands it to the shape with setPoints.
        final PathPointList edgePath = graph.getEdgePoints(pEdge);
        edgePath.clear();
        switch (style) {
            case EDGE_ROUTE_A: {

                // EDGE_ROUTE_A adds two points whose other coordinate is 0. For 0 and ORIENT_LEFT
                // the X runs from the edge centre to the child's anchor, so centre X 50 and anchor
                // X 120 give (50, 0) and (120, 0); otherwise the Y runs that way.
                final Point parentsNodeCenter = graph.getEdgeCenter(pEdge);
                if ((orientation == ORIENT_LEFT) || (orientation == 0)) {
                    edgePath.addPoint(parentsNodeCenter.x, 0);
                    edgePath.addPoint(shape.getAnchorX(), 0);
                    if (!Flags.DEBUG) {
                        shape.setPoints(edgePath);
                        return;
                    }
                }
                edgePath.addPoint(0, parentsNodeCenter.y);
                edgePath.addPoint(0, shape.getAnchorY());
                if (!Flags.DEBUG) {
                    shape.setPoints(edgePath);
                    return;
                }
            }
            case EDGE_ROUTE_B: {

                // EDGE_ROUTE_B adds one bend: for 0 and ORIENT_LEFT it takes the child's anchor X
                // with the centre's Y, otherwise the centre's X with the child's anchor Y.
                final Point parentsNodeCenter = graph.getEdgeCenter(pEdge);
                if ((orientation == ORIENT_LEFT) || (orientation == 0)) {
                    edgePath.addPoint(shape.getAnchorX(), parentsNodeCenter.y);
                    if (Flags.DEBUG) {
                        edgePath.addPoint(parentsNodeCenter.x, shape.getAnchorY());
                    }
                }
                else {
                    edgePath.addPoint(parentsNodeCenter.x, shape.getAnchorY());
                }
                shape.setPoints(edgePath);

                break;
            }
            // Any other style, EDGE_ROUTE_D included, leaves the path empty.
            default:
                shape.setPoints(edgePath);
                break;
        }
    }

    // properties ===================================================

    /**
     * Gets the orientation of the tree.
     *
     * @return the orientation of the tree.
     */
    public byte getOrientation() {
        return orientation;
    }

  /**
   * Sets the orientation of the tree.
   *
   * @param pStyle The orientation of the tree.
   */
    public void setOrientation(final byte pStyle) {
        // Read on the next computeInfo and addConnectorPoints calls; it also changes which
        // comparator getComparator returns.
        orientation = pStyle;
    }

    /**
     * Gets the alignment of the parent.
     */
    public byte getAlignment() {
        return alignment;
    }

  /*
   * Sets the alignment of the parent.
   */

    public void setAlignment(final byte pAlignment) {
        // Any byte is accepted; a value with no case in the alignment switch uses the midpoint.
        alignment = pAlignment;
    }

    @Override
	protected byte computeValue(final Node node) {
        // Gives the orientation as the node's value, or -2 for EDGE_ROUTE_C, the same value
        // addConnectorPoints treats as nothing to do.
        if (style == EDGE_ROUTE_C) {

            return -2;
        }
        return orientation;
    }

    /**
     * Gets the edge route style.
     *
     * @return the edge route style.
     */
    public byte getStyle() {
        return style;
    }

  /**
   * Sets the style of the edge route.
   * <p>
   * {@link #EDGE_ROUTE_A} and {@link #EDGE_ROUTE_B} route the edges,
   * {@link #EDGE_ROUTE_C} leaves the edge paths untouched.
   *
   * @param pStyle
   *            the desired style of the edges
   */
    public void setStyle(final byte pStyle) {
        // Read on every addEdgePoints and computeValue call.
        style = pStyle;
    }

    /**
     * Gets the distance between two bins on the same level
     *
     * @return the distance between the bins.
     */
    public double getSiblingGap() {
        return siblingGap;
    }

  /**
   * Sets the distance between two bins on the same level
   *
   * @param pPixels
   *            the distance between two bins
   */
    public void setSiblingGap(final double pPixels) {
        // No range check is made; the value is used as given in the shifts and in the half and
        // quarter offsets.
        siblingGap = pPixels;
    }

  /**
   * Gets the distance between parents and childs
   *
   * @return the distance between parents and childs.
   */
    public double getLevelGap() {
        return levelGap;
    }

    /**
     * Sets the distance between parents and childs
     *
     * @param pPixels the distance between parents and childs
     */
    public void setLevelGap(final double pPixels) {
        // Spaces the stacked children for 0 and ORIENT_LEFT, and gives the half-gap side shift for
        // the other orientations.
        levelGap = pPixels;
    }

    public Comparator getComparator() {

        // ORIENT_TOP, ORIENT_BOTTOM and any orientation other than 0 and ORIENT_LEFT get the
        // comparator that orders by target centre Y, the axis those orientations stack along; the
        // other two order by X.
        if ((orientation != 0) && (orientation != ORIENT_LEFT)) {

            return HORIZONTAL_COMPARATOR;
        }
        return VERTICAL_COMPARATOR;
    }

    /**
     * Compares edges by the center coordinate of their target nodes.
     * The result is multiplied by the direction, so a direction of
     * <code>-1</code> reverses the order.
     */
    static final class PositionComparator implements Comparator {
        /**
         * True orders by the targets' centre Y, false by their centre X.
         */
        private final boolean horizontal;
        /**
         * 1 keeps ascending order and -1 reverses it; any other value scales the result.
         */
        private int direction = 1;

        PositionComparator(final boolean pHorizontal) {
            horizontal = pHorizontal;
        }

        public int compare(final Object o1, final Object o2) {

            // Both arguments must be Edges whose graph is a GraphLayoutBase, or the casts throw
            // ClassCastException; the first edge's graph supplies the centres of both targets.
            final Edge e1 = (Edge) o1;
            final Edge e2 = (Edge) o2;
            final GraphLayoutBase gi = (GraphLayoutBase) e1.getGraph();
            int result = 0;
            if (horizontal) {
                result = ComparisonUtil.compare(gi.getCenterY(e1.getTargetNode()), gi.getCenterY(e2
                        .getTargetNode()));
                // With Flags.DEBUG set, the X comparison replaces the Y result.
                if (Flags.DEBUG) {
                    result = ComparisonUtil.compare(gi.getCenterX(e1.getTargetNode()), gi.getCenterX(e2
                            .getTargetNode()));
                }
            }
            else {
                result = ComparisonUtil.compare(gi.getCenterX(e1.getTargetNode()), gi.getCenterX(e2.getTargetNode()));
            }
            // A direction of -1 flips the sign, so a result of -1 for centres 10 and 20 becomes 1.
            return direction * result;
        }

        public int getDirection() {
            return direction;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }
    }
}
