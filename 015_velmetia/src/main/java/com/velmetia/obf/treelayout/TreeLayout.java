/*
 * Lays out a rooted tree by building, for each vertex, a subtree shape from the vertex's own exit
 * shape and its children's entry shapes. createInfo drives the work: it moves the parent and each
 * child against an anchor line at coordinate 0 and packs siblings side by side against a growing
 * contour with the configured gap. It then shifts the parent according to the anchor setting and
 * merges the children's borders into the parent's shape. Only after that does it ask drawLink and
 * buildEdgePath for each child edge, and routeEdge for the vertex's own incoming edge.
 * Orientation, anchor, connector style and the two gaps are read by all of these steps, and also
 * by computeSide and by getComparator, which picks one of two static comparators.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Point;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.Direction;
import com.velmetia.obf.util.ComparisonUtil;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/**
 * Holds no derived state: createInfo, routeEdge, drawLink, computeSide and getComparator read the
 * five settings on each call, so a setter takes effect at the next call.
 */
public class TreeLayout extends TreeNodeAssigner implements TreeLayoutPhase, Cloneable {
    /*
     * orientation values
     */
    public static final byte ORIENTATION_LEFT = 1;
    public static final byte ORIENTATION_RIGHT = 3;
    public static final byte ORIENTATION_TOP = 2;
    /**
     * BOTTOM (0) and TOP (2) are the two values for which createInfo packs siblings along the x
     * axis; every other value, including an unknown byte, makes it stack them along the y axis.
     */
    public static final byte ORIENTATION_BOTTOM = 0;

    /*
     * anchor values, they decide how the children are placed relative to their
     * parent
     */
    public static final byte ANCHOR_CENTER = 0x00;
    public static final byte ANCHOR_NEAR = 0x01;
    public static final byte ANCHOR_FAR = 0x02;
    public static final byte ANCHOR_PARENT_CENTER = 0x03;
    public static final byte ANCHOR_PARENT_NEAR = 0x04;
    public static final byte ANCHOR_PARENT_FAR = 0x05;
    /**
     * Besides the offset along the packing axis, PARENT_EDGE and PARENT_SPAN also give the parent
     * a second offset taken from the negated center coordinate of the vertex.
     */
    public static final byte ANCHOR_PARENT_EDGE = 0x06;
    public static final byte ANCHOR_PARENT_SPAN = 0x07;

    /*
     * connector styles
     */
    public static final byte STYLE_SQUARE = 0x01;
    public static final byte STYLE_ROUNDED = 0x02;
    /**
     * no connector is drawn and the incoming edge is not routed
     */
    public static final byte STYLE_ELBOW = 0x03;
    public static final byte STYLE_STRAIGHT = 0x04;

    /**
     * gap along the y axis: parent to child for top/bottom orientations,
     * between siblings otherwise
     */
    private double verticalGap;
    /**
     * gap along the x axis: between siblings for top/bottom orientations,
     * parent to child otherwise
     */
    private double horizontalGap;

    /**
     * These initial values never last, because every constructor chains into the five-argument
     * constructor, which overwrites all three fields.
     */
    private byte orientation = ORIENTATION_BOTTOM;
    private byte anchor = ANCHOR_NEAR;
    private byte connectorStyle = STYLE_SQUARE;

    /**
     * Both comparators are static, so one sign set on either instance is shared by every
     * TreeLayout in the process.
     */
    private final static Comparator primaryComparator = new PositionComparator(true);
    private final static Comparator secondaryComparator = new PositionComparator(false);

    /**
     * Creates a new instance with default settings: bottom orientation, far
     * anchor, square-shaped connectors and gaps of 40.
     */
    public TreeLayout() {
        this(ORIENTATION_BOTTOM, ANCHOR_FAR, STYLE_SQUARE, 40.0d, 40.0d);
    }

    /**
     * Creates a new layout instance, with far anchor and square-shaped
     * connectors
     *
     * @param orientation   the desired orientation (one of
     *                      <code>ORIENTATION_LEFT</code>, ...)
     * @param verticalGap   the desired gap along the y axis
     * @param horizontalGap the desired gap along the x axis
     */
    public TreeLayout(byte orientation, double verticalGap, double horizontalGap) {
        this(orientation, ANCHOR_FAR, STYLE_SQUARE, verticalGap, horizontalGap);
    }

    /**
     * Creates a new layout instance, with square-shaped connectors
     *
     * @param orientation   the desired orientation (one of
     *                      <code>ORIENTATION_LEFT</code>, ...)
     * @param anchor        the desired subtree alignment (one of
     *                      <code>ANCHOR_CENTER</code>, ...)
     * @param verticalGap   the desired gap along the y axis
     * @param horizontalGap the desired gap along the x axis
     */
    public TreeLayout(byte orientation, byte anchor, double verticalGap, double horizontalGap) {
        this(orientation, anchor, STYLE_SQUARE, verticalGap, horizontalGap);
    }

    /**
     * Creates a new layout instance
     *
     * @param orientation    the desired orientation (one of
     *                       <code>ORIENTATION_LEFT</code>, ...)
     * @param anchor         the desired subtree alignment (one of
     *                       <code>ANCHOR_CENTER</code>, ...)
     * @param connectorStyle the desired connector shape (one of
     *                       <code>STYLE_SQUARE</code>, ...)
     * @param verticalGap    the desired gap along the y axis
     * @param horizontalGap  the desired gap along the x axis
     */
    public TreeLayout(byte orientation, byte anchor, byte connectorStyle, double verticalGap, double horizontalGap) {
        // No argument is checked. An unknown anchor falls into the centering default of
        // createInfo, an unknown style makes drawLink copy only the child's bends, and an unknown
        // orientation makes routeEdge add no bend points.
        this.orientation = orientation;
        this.anchor = anchor;
        this.connectorStyle = connectorStyle;
        this.verticalGap = verticalGap;
        this.horizontalGap = horizontalGap;
    }

    /**
     * Returns the shape for vertex and all its descendants, assuming getEntryInfo already yields a
     * finished shape for each child target. A leaf keeps its exit shape unchanged; any other
     * vertex gets its children packed and aligned around it. In both cases the incoming edge is
     * then routed using side.
     */
    protected TreeLayouter2.SubtreeShape createInfo(Node vertex, byte side) {
        TreeLayouter2.SubtreeShape subtreeShape;
        NodeBox verticesBox = graph.nodeBox(vertex);
        // A leaf has no children to pack, so its exit shape is the whole subtree shape; it still
        // goes through the incoming-edge routing below.
        if (vertex.getOutDegree() == 0)
            subtreeShape = getExitInfo(vertex);
        else {
            TreeLayouter2.SubtreeShape childrenShape = null;
            subtreeShape = getExitInfo(vertex);
            // The box is read before the parent is moved along the parent-to-child axis, but each
            // branch uses only its cross-axis coordinates, which that move does not change.
            Rectangle2D parentArea = subtreeShape.getBorderBox();
            if (this.orientation == ORIENTATION_TOP || this.orientation == ORIENTATION_BOTTOM) {
                // children are placed next to each other along the x axis

                double vMax = Double.MAX_VALUE, vMin = -Double.MAX_VALUE;
                // The anchor line runs across the whole coordinate range at 0, so the parent and
                // every child are measured against one shared line, and connector points drawn at
                // 0 later lie on it.
                Envelope anchorLine = new Envelope(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
                boolean reverse = this.orientation == ORIENTATION_BOTTOM;
                Envelope prevBorder = null;
                double midChildY = 0.0d;
                int pos = 0;
                // Odd out-degree picks the true middle child, e.g. 5 gives 2. Even out-degree
                // picks the lower of the two middle children, e.g. 4 gives 1, and the loop then
                // averages positions 1 and 2.
                int midChildPos = (vertex.getOutDegree() % 2 == 1) ? (vertex.getOutDegree() - 1) / 2 : vertex.getOutDegree() / 2 - 1;
                boolean fakeBalance = vertex.getOutDegree() % 2 == 0;
                // The parent's half gap and each child's half gap have opposite signs, so parent
                // and children sit verticalGap apart in total across the anchor line, e.g. 20 + 20
                // for a gap of 40.
                if (reverse)
                    subtreeShape.translate(0.0d, subtreeShape.getBorderLine(2).minGap(anchorLine) - (verticalGap * 0.5d));
                else
                    subtreeShape.translate(0.0d, -anchorLine.minGap(subtreeShape.getBorderLine(0))
                            + (verticalGap * 0.5d));
                for (Edge child = vertex.getFirstOutEdge(); child != null; child = child.getNextOutEdge()) {
                    TreeLayouter2.SubtreeShape desc = getEntryInfo(child.getTarget());
                    // Each child is first set against the anchor line on its own; its sideways
                    // position is fixed only after comparing it with the siblings already placed.
                    if (reverse)
                        desc.translate(0.0d, -anchorLine.minGap(desc.getBorderLine(0)) + (verticalGap * 0.5d));
                    else
                        desc.translate(0.0d, desc.getBorderLine(2).minGap(anchorLine) - (verticalGap * 0.5d));
                    // Extending the border from the child's end point to the anchor line reserves
                    // room for its connector, so later siblings are not packed into the
                    // connector's path.
                    desc.addBorderSegment(desc.getEndX(), desc.getEndY(), desc.getEndX(), 0.0d);
                    if (prevBorder == null) {
                        prevBorder = desc.getBorderLine(1);
                    } else {
                        desc.translate(-prevBorder.minGap(desc.getBorderLine(3)) + horizontalGap, 0.0d);
                        prevBorder.maxWithInPlace(desc.getBorderLine(1));
                    }
                    vMax = Math.min(vMax, desc.getEndX());
                    vMin = Math.max(vMin, desc.getEndX());
                    // The first child's shape object also serves as the accumulator, so each later
                    // copyBorderFrom adds to that first child's shape.
                    if (childrenShape == null) {
                        childrenShape = desc;
                    } else
                        childrenShape.copyBorderFrom(desc);
                    // With 4 children whose ends are at x 0, 60, 120 and 180, position 1 stores 60
                    // and position 2 turns it into (60 + 120) / 2 = 90, a middle that lies between
                    // two children.
                    if (fakeBalance) {
                        if (pos == midChildPos)
                            midChildY = desc.getEndX();
                        else if (pos == midChildPos + 1)
                            midChildY = (midChildY + desc.getEndX()) * 0.5d;
                    } else if (pos == midChildPos) {
                        midChildY = desc.getEndX();
                    }
                    // Clears any old path for the edge here; the new path is built in the second
                    // loop, once every position is final.
                    prepareLink(null, desc, child);
                    pos++;
                }
                double dy = 0.0d, dx;
                // dx is the distance the parent moves along x. For example, children spanning 0 to
                // 200 and a parent box centered at 30 give dx = 100 - 30 = 70 under centering,
                // which moves the parent's center to 100.
                switch (this.anchor) {
                    default:
                        // The default gives the same result as ANCHOR_CENTER, so an unrecognised
                        // anchor centers the parent over its children.
                        dx = (childrenShape.getMaxX() + childrenShape.getMinX()) * 0.5d - parentArea.getCenterX();
                        break;
                    case ANCHOR_PARENT_CENTER:
                        // Centers the parent on the middle child's end, or on the average of the
                        // two middle ends, rather than on the full width of the children.
                        dx = midChildY - parentArea.getCenterX();
                        break;
                    case ANCHOR_NEAR:
                        // Aligns the parent's left edge with the leftmost extent of the children.
                        dx = childrenShape.getMinX() - parentArea.getX();
                        break;
                    case ANCHOR_PARENT_NEAR:
                        dx = childrenShape.getMaxX() - parentArea.getMaxX();
                        break;
                    case ANCHOR_PARENT_FAR:
                        // Places the parent a horizontalGap beyond the right edge of the children;
                        // PARENT_EDGE computes the same dx.
                        dx = childrenShape.getMaxX() - parentArea.getMinX() + horizontalGap;
                        break;
                    case ANCHOR_CENTER:
                        dx = (childrenShape.getMaxX() + childrenShape.getMinX()) * 0.5d - parentArea.getCenterX();
                        break;
                    case ANCHOR_PARENT_EDGE:
                        dx = childrenShape.getMaxX() - parentArea.getMinX() + horizontalGap;
                        // The second offset is taken from graph.centerX even though it moves the
                        // parent along y.
                        dy = -graph.centerX(vertex);
                        break;
                    case ANCHOR_PARENT_SPAN:
                        dx = childrenShape.getMinX() - parentArea.getMaxX() - horizontalGap;
                        dy = -graph.centerX(vertex);
                        break;
                }
                // Only the parent shape is moved; the children keep their packed offsets, so the
                // anchor only changes where the parent sits relative to them.
                subtreeShape.translate(dx, dy);
                // Merges the packed children's borders into the parent's shape, so this vertex's
                // caller sees one combined outline.
                subtreeShape.copyBorderFrom(childrenShape);
            } else {
                // children are stacked along the y axis
                Envelope anchorLine = new Envelope(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
                boolean reverse = this.orientation == ORIENTATION_LEFT;
                Envelope prevBorder = null;
                double midChildX = 0.0d;
                int pos = 0;
                int midChildPos = (vertex.getOutDegree() % 2 == 1) ? (vertex.getOutDegree() - 1) / 2 : vertex.getOutDegree() / 2 - 1;
                boolean fakeBalance = vertex.getOutDegree() % 2 == 0;
                if (reverse)
                    subtreeShape.translate(-anchorLine.minGap(subtreeShape.getBorderLine(3)) + horizontalGap * 0.5d, 0.0d);
                else
                    subtreeShape.translate(subtreeShape.getBorderLine(1).minGap(anchorLine) - horizontalGap * 0.5d, 0.0d);
                for (Edge child = vertex.getFirstOutEdge(); child != null; child = child.getNextOutEdge()) {
                    TreeLayouter2.SubtreeShape desc = getEntryInfo(child.getTarget());
                    if (reverse)
                        desc.translate(desc.getBorderLine(1).minGap(anchorLine) - horizontalGap * 0.5d, 0.0d);
                    else
                        desc.translate(-anchorLine.minGap(desc.getBorderLine(3)) + horizontalGap * 0.5d, 0.0d);
                    // Reserves the connector's path as a horizontal border segment from the
                    // child's end to the anchor line at x = 0, matching the packing along y.
                    desc.addBorderSegment(desc.getEndX(), desc.getEndY(), 0.0d, desc.getEndY());
                    if (prevBorder == null) {
                        prevBorder = desc.getBorderLine(2);
                    } else {
                        // Same contour packing as above, but along y: each child clears the
                        // running bottom contour by verticalGap.
                        desc.translate(0.0d, -prevBorder.minGap(desc.getBorderLine(0)) + verticalGap);
                        prevBorder.maxWithInPlace(desc.getBorderLine(2));
                    }
                    if (childrenShape == null) {
                        childrenShape = desc;
                    } else
                        childrenShape.copyBorderFrom(desc);
                    if (fakeBalance) {
                        if (pos == midChildPos)
                            midChildX = desc.getEndY();
                        else if (pos == midChildPos + 1)
                            midChildX = (midChildX + desc.getEndY()) * 0.5d;
                    } else if (pos == midChildPos) {
                        midChildX = desc.getEndY();
                    }
                    prepareLink(null, desc, child);
                    pos++;
                }
                double dx = 0.0d, dy;
                switch (this.anchor) {
                    default:
                        // As above, an unrecognised anchor centers the parent, this time along y.
                        dy = (childrenShape.getMaxY() + childrenShape.getMinY()) * 0.5d - parentArea.getCenterY();
                        break;
                    case ANCHOR_PARENT_CENTER:
                        dy = midChildX - parentArea.getCenterY();
                        break;
                    case ANCHOR_NEAR:
                        dy = childrenShape.getMinY() - parentArea.getY();
                        break;
                    case ANCHOR_PARENT_NEAR:
                        dy = childrenShape.getMaxY() - parentArea.getMaxY();
                        break;
                    case ANCHOR_PARENT_FAR:
                        dy = childrenShape.getMaxY() - parentArea.getMinY() + verticalGap;
                        break;
                    case ANCHOR_CENTER:
                        dy = (childrenShape.getMaxY() + childrenShape.getMinY()) * 0.5d - parentArea.getCenterY();
                        break;
                    case ANCHOR_PARENT_EDGE:
                        dy = childrenShape.getMaxY() - parentArea.getMinY() + verticalGap;
                        // The second offset here is the negated center y, applied along x.
                        dx = -graph.centerY(vertex);
                        break;
                    case ANCHOR_PARENT_SPAN:
                        dy = childrenShape.getMinY() - parentArea.getMaxY() - verticalGap;
                        dx = -graph.centerY(vertex);
                        break;
                }
                subtreeShape.translate(dx, dy);

                subtreeShape.copyBorderFrom(childrenShape);
            }
            // Runs only after the parent and all children have their final offsets in this shape,
            // so each connector reads settled end points and bends.
            for (Edge child = vertex.getFirstOutEdge(); child != null; child = child.getNextOutEdge()) {
                drawLink(verticesBox, getEntryInfo(child.getTarget()), child);
                subtreeShape.buildEdgePath(graph, child);
            }
        }

        // The root has no incoming edge and gets no routing; every other vertex gets bend points
        // for the edge from its parent.
        if (vertex.getInEdge() != null) {
            EdgeLayout path = graph.edgePath(vertex.getInEdge());

            routeEdge(graph, vertex, verticesBox, subtreeShape, vertex.getInEdge(), path, side);
        }
        return subtreeShape;
    }

    /**
     * Adds bend points around the subtree for its incoming edge, depending on
     * the orientation, the side and the direction of the edge.
     */
    protected void routeEdge(GraphLayoutBase layout, Node v, NodeBox nodeBox, TreeLayouter2.SubtreeShape subtree, Edge edge, EdgeLayout edgePath, byte side) {

        // Side -2 is what computeSide returns for the elbow style, and -1 is also skipped; either
        // way the shape gets no bend points and its border lines are not updated here.
        if ((side == -2) || (side == -1)) {
            return;
        }

        // Without a direction for the edge's target, ANY is used, so the tests below still run on
        // a non-null value.
        Direction targetDirection = Direction.forTarget(layout, edge);

        if (targetDirection == null) {
            targetDirection = Direction.of(Direction.ANY);
        }

        // With a box at x 100 and width 50, vertexRight is 150, and an east bend with
        // horizontalGap 40 lands at 150 + 20 = 170.
        double vertexRight = nodeBox.getX() + nodeBox.getWidth();
        double vertexBottom = nodeBox.getY() + nodeBox.getHeight();

        // A gap of 40 gives half offsets of 20 and quarter offsets of 10; half offsets keep a bend
        // in the middle of the free band, and quarter offsets keep it closer to the vertex.
        double halfDistY = this.verticalGap * 0.5d;
        double halfDistX = this.horizontalGap * 0.5d;
        double quarterDistY = this.verticalGap * 0.25d;
        double quarterDistX = this.horizontalGap * 0.25d;


        // The outer switch has no default, so an orientation outside the four constants adds no
        // bend points and only refreshes the border lines.
        switch (this.orientation) {
            case ORIENTATION_BOTTOM:
                switch (side) {
                    case 0:
                        if (targetDirection.isEast()) {
                            subtree.addBendPoint(vertexRight + halfDistX, subtree.getEndY());
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), vertexBottom + quarterDistY);
                            subtree.addBendPoint(nodeBox.getX() - halfDistX, subtree.getEndY());
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(nodeBox.getX() - halfDistX, subtree.getEndY());
                        }
                        break;
                    case 1:
                        if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - halfDistY);
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), vertexBottom + quarterDistY);
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(nodeBox.getX() - halfDistX, subtree.getEndY());
                            subtree.addBendPoint(subtree.getEndX(), subtree.getMinY() - halfDistY);
                        }
                        break;
                    case 2:
                    case 3:
                        if (targetDirection.isEast()) {
                            subtree.addBendPoint(vertexRight + halfDistX, subtree.getEndY());
                            subtree.addBendPoint(subtree.getEndX(), subtree.getMinY() - halfDistY);
                        } else if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - halfDistY);
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), vertexBottom + quarterDistY);
                        }

                        // Side 2 also takes the path around the left side of the whole subtree, at
                        // half a gap beyond its minimum x.
                        if (side == 2) {
                            subtree.addBendPoint(subtree.getMinX() - halfDistX, subtree.getEndY());
                            subtree.addBendPoint(subtree.getMinX() - halfDistX, subtree.getMaxY());
                        }
                        break;
                }
                break;
            case ORIENTATION_TOP:
                switch (side) {
                    case 0:
                    case 3:
                        if (targetDirection.isEast()) {
                            subtree.addBendPoint(vertexRight + halfDistX, subtree.getEndY());
                            subtree.addBendPoint(subtree.getEndX(), subtree.getMaxY() + halfDistY);
                        } else if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - quarterDistY);
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), vertexBottom + halfDistY);
                        }

                        // Side 0 also takes the path around the left of the subtree, ending at the
                        // subtree's minimum y.
                        if (side == 0) {
                            subtree.addBendPoint(subtree.getMinX() - halfDistX, subtree.getEndY());
                            subtree.addBendPoint(subtree.getMinX() - halfDistX, subtree.getMinY());
                        }
                        break;
                    case 1:
                        if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - quarterDistY);
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), subtree.getMaxY() + halfDistY);
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(nodeBox.getX() - halfDistX, subtree.getEndY());
                            subtree.addBendPoint(subtree.getEndX(), subtree.getMaxY() + halfDistY);
                        }
                        break;
                    case 2:
                        if (targetDirection.isEast()) {
                            subtree.addBendPoint(vertexRight + halfDistX, subtree.getEndY());
                        } else if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - quarterDistY);
                            subtree.addBendPoint(nodeBox.getX() - halfDistX, subtree.getEndY());
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(nodeBox.getX() - halfDistX, subtree.getEndY());
                        }
                        break;
                }
                break;
            case ORIENTATION_RIGHT:
                switch (side) {
                    case 0:
                    case 1:
                        if (targetDirection.isEast()) {
                            subtree.addBendPoint(vertexRight + quarterDistX, subtree.getEndY());
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), vertexBottom + halfDistY);
                            subtree.addBendPoint(subtree.getMinX() - halfDistX, subtree.getEndY());
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(nodeBox.getX() - halfDistX, subtree.getEndY());
                        }

                        // Side 1 also runs the path above the subtree, half a gap over its minimum
                        // y, out to its maximum x.
                        if (side == 1) {
                            subtree.addBendPoint(subtree.getEndX(), subtree.getMinY() - halfDistY);
                            subtree.addBendPoint(subtree.getMaxX(), subtree.getMinY() - halfDistY);
                        }
                        break;
                    case 2:
                        if (targetDirection.isEast()) {
                            subtree.addBendPoint(vertexRight + quarterDistX, subtree.getEndY());
                        } else if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - halfDistY);
                            subtree.addBendPoint(subtree.getMinX() - halfDistX, subtree.getEndY());
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(subtree.getMinX() - quarterDistX, subtree.getEndY());
                        }
                        break;
                    case 3:
                        if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - halfDistY);
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), vertexBottom + halfDistY);
                        } else if (targetDirection.isEast()) {
                            subtree.addBendPoint(vertexRight + quarterDistX, subtree.getEndY());
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - halfDistY);
                        }
                        break;
                }
                break;
            case ORIENTATION_LEFT:
                switch (side) {
                    case 0:
                    case 3:
                        if (targetDirection.isEast()) {
                            subtree.addBendPoint(subtree.getMaxX() + halfDistX, subtree.getEndY());
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), vertexBottom + halfDistY);
                            subtree.addBendPoint(subtree.getMaxX() + halfDistX, subtree.getEndY());
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(nodeBox.getX() - quarterDistX, subtree.getEndY());
                        }

                        // Side 3 also runs the path above the subtree, half a gap over its minimum
                        // y, back to its minimum x.
                        if (side == 3) {
                            subtree.addBendPoint(subtree.getEndX(), subtree.getMinY() - halfDistY);
                            subtree.addBendPoint(subtree.getMinX(), subtree.getMinY() - halfDistY);
                        }
                        break;
                    case 1:
                        if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - halfDistY);
                        } else if (targetDirection.isNorth()) {
                            subtree.addBendPoint(subtree.getEndX(), vertexBottom + halfDistY);
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(nodeBox.getX() - quarterDistX, subtree.getEndY());
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - halfDistY);
                        }
                        break;
                    case 2:
                        if (targetDirection.isEast()) {
                            subtree.addBendPoint(subtree.getMaxX() + halfDistX, subtree.getEndY());
                        } else if (targetDirection.isSouth()) {
                            subtree.addBendPoint(subtree.getEndX(), nodeBox.getY() - halfDistY);
                            subtree.addBendPoint(subtree.getMaxX() + halfDistX, subtree.getEndY());
                        } else if (targetDirection.isWest()) {
                            subtree.addBendPoint(nodeBox.getX() - quarterDistX, subtree.getEndY());
                        }
                        break;
                }
                break;
        }

        // Recomputes the border lines after the bends are added, so the caller's packing keeps
        // space for the routed edge.
        subtree.updateBorderLines();
    }

    /**
     * Empties the edge's path. drawLink later refills it; for the elbow style it is left empty.
     */
    protected void prepareLink(NodeBox parentPos, TreeLayouter2.SubtreeShape parentInfo, Edge link) {
        graph.edgePath(link).clear();
    }

    protected void drawLink(NodeBox parentPos, TreeLayouter2.SubtreeShape childInfo, Edge link) {
        // Elbow style returns before touching the path, so it keeps whatever prepareLink left, an
        // empty path.
        if (this.connectorStyle == STYLE_ELBOW) return;
        EdgeLayout newPath = graph.edgePath(link);
        newPath.clear();
        switch (this.connectorStyle) {
            case STYLE_SQUARE:
                Point startPoint = graph.getSourcePoint(link);
                if (this.orientation == ORIENTATION_TOP || this.orientation == ORIENTATION_BOTTOM) {
                    // Both points sit on the anchor line at y = 0: one under the source point and
                    // one over the child's end, giving a square connector.
                    newPath.addPoint(startPoint.x, 0.0d);
                    newPath.addPoint(childInfo.getEndX(), 0.0d);
                    childInfo.addBendsTo(newPath);
                    break;
                }
                // For left and right orientations the square connector runs along x = 0, the
                // anchor line used while stacking.
                newPath.addPoint(0.0d, startPoint.y);
                newPath.addPoint(0.0d, childInfo.getEndY());
                childInfo.addBendsTo(newPath);
                break;
            case STYLE_ROUNDED:
                startPoint = graph.getSourcePoint(link);
                if (this.orientation == ORIENTATION_TOP || this.orientation == ORIENTATION_BOTTOM) {
                    // A single corner point at the child's end coordinate and the source's other
                    // coordinate, giving one bend instead of two.
                    newPath.addPoint(childInfo.getEndX(), startPoint.y);
                    childInfo.addBendsTo(newPath);
                    break;
                }
                newPath.addPoint(startPoint.x, childInfo.getEndY());
                childInfo.addBendsTo(newPath);
                break;
            default:
                // STYLE_STRAIGHT and any unknown style add no corner points, only the bends stored
                // in the child's shape.
                childInfo.addBendsTo(newPath);
                break;
        }
    }

    /**
     * Retrieves the orientation of this layout
     *
     * @return one of the orientation constants defined at class level
     */
    public byte getOrientation() {
        return this.orientation;
    }

    /**
     * Sets the orientation of this layout
     *
     * @param orientation one of the orientation constants defined at class
     *                    level
     */
    public void setOrientation(byte orientation) {
        this.orientation = orientation;
    }

    /**
     * Retrieves the subtree alignment of this layout
     *
     * @return one of the anchor constants defined at class level
     */
    public byte getAnchor() {
        return this.anchor;
    }

    /**
     * Sets the subtree alignment of this layout
     *
     * @param anchor one of the anchor constants defined at class level
     */
    public void setAnchor(byte anchor) {
        this.anchor = anchor;
    }

    protected byte computeSide(Node vertex) {
        // Yields either -2 or the orientation value itself; -2 makes routeEdge return without
        // adding bends.
        if (this.connectorStyle == STYLE_ELBOW) return -2;
        return this.orientation;
    }

    /**
     * Retrieves the connector style of this layout
     *
     * @return one of the connector constants defined at class level
     */
    public byte getConnectorStyle() {
        return this.connectorStyle;
    }

    /**
     * Sets the connector style of this layout
     *
     * @param connectorStyle one of the connector constants defined at class
     *                       level
     */
    public void setConnectorStyle(byte connectorStyle) {
        this.connectorStyle = connectorStyle;
    }

    /**
     * Retrieves the gap along the y axis
     *
     * @return a double value representing the distance in screen units
     */
    public double getVerticalGap() {
        return this.verticalGap;
    }

    /**
     * Sets the gap along the y axis
     *
     * @param verticalGap the desired value, in screen units
     */
    public void setVerticalGap(double verticalGap) {
        this.verticalGap = verticalGap;
    }

    /**
     * Retrieves the gap along the x axis
     *
     * @return the gap, as a double value in screen units
     */
    public double getHorizontalGap() {
        return this.horizontalGap;
    }

    /**
     * Sets the gap along the x axis
     *
     * @param horizontalGap the desired value, in screen units
     */
    public void setHorizontalGap(double horizontalGap) {
        this.horizontalGap = horizontalGap;
    }

    /**
     * Left/right orientations compare targets by center y. Top/bottom orientations compare by
     * center x.
     */
    public Comparator getComparator() {
        // Every orientation other than BOTTOM and TOP, including an unknown one, gets the center-y
        // comparator.
        if (this.orientation != ORIENTATION_BOTTOM && this.orientation != ORIENTATION_TOP)
            return secondaryComparator;
        return primaryComparator;
    }

    /**
     * Orders two edges by the center of their target nodes, on x or on y, and multiplies the
     * result by sign, so a sign of -1 reverses the order.
     */
    static final class PositionComparator implements Comparator {
        private final boolean horizontal;
        /**
         * Starts at 1 for ascending order; since both instances are static, a changed sign affects
         * every layout that uses that comparator.
         */
        private int sign = 1;

        public int getSign() {
            return this.sign;
        }

        public void setSign(int sign) {
            this.sign = sign;
        }

        PositionComparator(boolean horizontal) {
            this.horizontal = horizontal;
        }

        public int compare(Object a, Object b) {
            Edge ea = (Edge) a;
            Edge eb = (Edge) b;
            // Both arguments must be edges, and the first edge's graph must be a GraphLayoutBase;
            // otherwise the casts throw ClassCastException. The centers of both targets are read
            // from the first edge's graph.
            GraphLayoutBase l = (GraphLayoutBase) ea.getGraph();
            int result;
            if (this.horizontal) {
                result = ComparisonUtil.compare(l.centerX(ea.getTarget()), l.centerX(eb.getTarget()));
            } else {
                result = ComparisonUtil.compare(l.centerY(ea.getTarget()), l.centerY(eb.getTarget()));
            }
            return this.sign * result;
        }
    }
}
