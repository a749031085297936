package com.velmetia.labeling;

import com.velmetia.labels.NodeBox;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.PointCursor;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;

/**
 * <p>
 * A {@link LabelPlacer label placer}
 * that creates and selects candidates for labels
 * at certain positions along the edges of the graph
 * to which the labels belong. The position of the candidate
 * points can be parameterized through the {@link #getDensity() density}
 * and {@link #getScaleFactor() scale} properties.
 * </p>
 * <p>
 * This label model algorithm constructs candidate positions on the following principle:
 * The label is placed along the path between the labeled edge's source
 * and target nodes, optionally shifted to the sides of the path.
 * The candidate selection is influenced by the density factor; e.g. the number of candidates tested.
 * </p>
 */
public class PathLabelModel
        implements LabelPlacer {

    /**
     * Specifies that labels are placed on the path without a side shift.
     */
    public final static byte SIDE_FREE = 0;

    /**
     * Specifies that solely positive and negative <em>sides</em> will be chosen for a particular label.
     */
    public final static byte SIDE_PAIR = 1;
    /**
     * ANYWHERE, NEVER, ALWAYS, POSITIVE_SIDE and NEGATIVE_SIDE are candidate sides. They share
     * values with the mode constants: ANYWHERE equals SIDE_FREE and NEVER equals SIDE_PAIR. ALWAYS
     * and NEVER fix the result of isPositiveSide and isNegativeSide regardless of segment
     * direction.
     */
    public final static byte ANYWHERE = 0;
    public final static byte NEVER = 1;
    public final static byte ALWAYS = 2;
    public final static byte POSITIVE_SIDE = 3;
    public final static byte NEGATIVE_SIDE = 4;
    /**
     * A density of 1 leaves the sample count per segment unchanged. The scale factor sizes the
     * first side shift, and the threshold is the length that shift must reach before it stops
     * growing.
     */
    private double scaleFactor = 1d;
    private double threshold = 1d;
    private double density = 1d;
    /**
     * Both getCandidates and getLabelPosition pass this offset to LabelUtils.buildPath. A
     * candidate therefore only resolves to its generated position while the offset is unchanged.
     */
    private double labelOffset = 9.125d;
    private byte mode;
    /**
     * These are fallback candidates with segment index 0, offset 0 and no shift. They differ only
     * in their side.
     */
    private static final Candidate ALWAYS_CANDIDATE =
            new Candidate(0, 0d, new Vec(0, 0), ALWAYS, 0d);
    private static final Candidate NONE_CANDIDATE =
            new Candidate(0, 0d, new Vec(0, 0), ANYWHERE, 0d);

    /**
     * Creates a new <code>PathLabelModel</code> instance.
     */
    public PathLabelModel(byte mode) {
        // The mode is not checked here; getSidesForMode throws IllegalArgumentException for
        // anything but ANYWHERE or SIDE_PAIR once candidates are generated.
        this.mode = mode;
    }

    /**
     * Returns this model's mode.
     */
    public byte getMode() {
        return mode;
    }

    /**
     * Updates the candidate construction parameter.
     * @param scaleFactor the new factor to scale shift vectors by
     * @param threshold the minimal length of shift vectors in preferred mode
     * @see #getScaleFactor()
     * @see #getThreshold()
     */
    public void setScaleAndThreshold(double scaleFactor, double threshold) {
        this.scaleFactor = scaleFactor;
        this.threshold = threshold;
    }

    /**
     * Returns the minimal length of shift vectors in preferred mode.
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Updates the candidate construction parameter.
     * @param threshold the minimal length of shift vectors in preferred mode
     * @see #getThreshold()
     * @see #setScaleAndThreshold(double, double)
     */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns the factor to scale shift vectors by.
     */
    public double getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Updates the candidate construction parameter.
     * @param scaleFactor the new factor to scale shift vectors by
     * @see #getScaleFactor()
     * @see #setScaleAndThreshold(double, double)
     */
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Gets the density property. Helps controlling the number of
     * label positions candidates.
     * @return a factor controlling the number of
     *                                        label positions candidates.
     * @see #setDensity(double)
     */
    public double getDensity() {
        return density;
    }

    /**
     * Sets the density property. Helps controlling the number of
     * label positions candidates.
     * @param density a factor controlling the number of
     *                                        label positions candidates.
     * @see #getDensity()
     */
    public void setDensity(double density) {
        this.density = density;
    }

    public double getLabelOffset() {
        return labelOffset;
    }

    public void setLabelOffset(double labelOffset) {
        this.labelOffset = labelOffset;
    }

    public Object getDefaultKey() {
        // NEVER has the same value as SIDE_PAIR, so in side-pair mode the default candidate
        // carries side ALWAYS; every other mode gets side ANYWHERE.
        if (mode == NEVER) {
            return ALWAYS_CANDIDATE;
        }
        return NONE_CANDIDATE;
    }

    public LabelBox getLabelPosition(Size2 labelSize, Layout layout,
            NodeBox sourceNodeBox,
            NodeBox targetNodeBox, Object candidate) {
        // A null candidate falls back to the default key; any object that is not a Candidate fails
        // the cast.
        Candidate c = candidate != null ? (Candidate) candidate : (Candidate) getDefaultKey();
        //compute path

        int index = c.getIndex();
        byte side = c.getSide();
        double offset = c.getOffset();
        Vec shiftVec = c.getOffsetVector();

        Path path = LabelUtils.buildPath(layout, sourceNodeBox, targetNodeBox, labelOffset);

        // Negative indices count back from the end of the path. With 5 path points (4 segments),
        // index -1 selects segment 5 - 1 - 1 = 3, the last one.
        LineSegment seg = path.segmentAt(index < 0 ? path.length() - 1 + index : index);

        LabelBox label = new LabelBox(new Point(0, 0), labelSize);
        Rectangle2 rect = label.asRectangle();
        // With no segment, the label's top-left corner is placed on the source box's origin, since
        // setCenter adds half the label size.
        if (seg == null) {
            //special case: no items got returned
            label.setCenter(sourceNodeBox.getX() + rect.width * 0.5d, sourceNodeBox.getY() + rect.height * 0.5d);
        } else {
            Point p1 = seg.getStart();
            Point p2 = seg.getEnd();
            // A zero-length segment gives no direction. A direction of length 1e-6 is borrowed
            // from the vector between the edge's two end points, pointing from the target end
            // toward the source end.
            if (seg.length() == 0) {
                //special case: segment has zero length

                double ex = sourceNodeBox.getX() + sourceNodeBox.getWidth() * 0.5d + layout.getFirstPoint().x -
                        (targetNodeBox.getX() + targetNodeBox.getWidth() * 0.5d + layout.getLastPoint().x);
                double ey = sourceNodeBox.getY() + sourceNodeBox.getHeight() * 0.5d + layout.getFirstPoint().y -
                        (targetNodeBox.getY() + targetNodeBox.getHeight() * 0.5d + layout.getLastPoint().y);
                // If both end points coincide, ex and ey are 0, and the normalization below would
                // divide by zero.
                if (ex == 0d && ey == 0d) {
                    p2 = new Point(p1.x + 1.0e-6d, p1.y);
                    if (GraphLayoutBase.debugFlag == 0) {
                        Point anchor = computeAnchorPoint(offset, p1, p2, rect, side);
                        anchor = Point.add(Vec.offset(anchor, shiftVec), p1);
                        label.setCenter(anchor.getX() + rect.width * 0.5d, anchor.getY() + rect.height * 0.5d);
                        return label;
                    }
                }

                // For example, ex = 3 and ey = 4 give len = 5, so p2 = p1 + (0.6e-6, 0.8e-6).
                double len = Math.sqrt(ex * ex + ey * ey);
                p2 = new Point(p1.x + 1.0e-6d * ex / len, p1.y + 1.0e-6d * ey / len);
            }
            // The anchor is relative to the segment start. It is moved by the candidate's shift
            // vector and then onto p1.
            Point anchor = computeAnchorPoint(offset, p1, p2, rect, side);
            anchor = Point.add(Vec.offset(anchor, shiftVec), p1);
            label.setCenter(anchor.getX() + rect.width * 0.5d, anchor.getY() + rect.height * 0.5d);
        }
        return label;
    }

    /**
     * One candidate is produced per segment, side, sample offset and shift-growth step. Each gets
     * its own LabelBox, so later setCenter calls never move boxes already in the list.
     */
    public PointList getCandidates(LabelModelParameter labelParam, Layout layout,
            NodeBox sourceNodeBox, NodeBox targetNodeBox) {
        int CharT = GraphLayoutBase.debugFlag;
        byte[] sides = getSidesForMode(mode);
        // A copy is taken so that the box held by labelParam is never re-centred.
        LabelBox box = LabelSupport.copyBox(labelParam.getBox());
        double w = box.getWidth();
        double h = box.getHeight();
        Size2 size = new Size2(w, h);
        PointList labels = new PointList();

        Path path = LabelUtils.buildPath(layout, sourceNodeBox, targetNodeBox, labelOffset);
        PointCursor pc = path.pointCursor();
        // A path without points yields exactly one non-preferred candidate at the source box
        // origin.
        if (!pc.hasNext()) {
            //special case: no items got returned
            box.setCenter(sourceNodeBox.getX() + w * 0.5d, sourceNodeBox.getY() + h * 0.5d);
            labels.add(new PositionedLabel(box, getDefaultKey(), labelParam, false));
            return labels;
        }

        //determine length of path
        double[] segOffsets = new double[path.length() - 1];
        double[] segDistances = new double[path.length() - 1];
        double width = computeSegmentOffsets(path, segOffsets, segDistances);

        //down on the line of the path as well as shifted on its sides...
        int cnt = 0;
        Point before = pc.currentPoint();
        for (pc.next(); pc.hasNext(); cnt++, pc.next()) {
            Point after = pc.currentPoint();
            double diffX = after.getX() - before.getX(), diffY = after.getY() - before.getY();

            double[] offsets = computeSamples(diffX, diffY, w, h);
            for (int j = 0; j < sides.length; j++) {
                // Only candidates placed directly on the path (side ANYWHERE) are marked
                // preferred.
                boolean pref = sides[j] == 0;
                Vec orig = computeSideOffset(diffX, diffY, w, h, sides[j]);

                //shift the candidates to the side, growing the shift until it is long enough
                Vec side = Vec.normalized(orig);
                side.scale(scaleFactor);
                for (int k = 1; ; k++) {
                    for (int i = 0; i < offsets.length; i++) {
                        double offset = offsets[i];
                        Point p = computeAnchorPoint(offset, before, after, size, sides[j]);
                        Point q = Point.add(Vec.offset(p, side), before);
                        double distance = segDistances[cnt] / width + (offset * segOffsets[cnt]);
                        // Segments past the middle store a negative index counted from the end.
                        // With 5 points, (5 - 2) / 2 = 1, so segments 0 and 1 keep their index, 2
                        // becomes -2 and 3 becomes -1.
                        Candidate candidate = new Candidate(cnt > (path.length() - 2) / 2 ? cnt + 1 - path.length() : cnt,
                                offset, side, sides[j], distance);
                        box = new LabelBox(box);
                        box.setCenter(q.getX() + w * 0.5d, q.getY() + h * 0.5d);
                        labels.add(new PositionedLabel(box, candidate, labelParam, pref));
                        if (CharT != 0) {
                            break;
                        }
                    }
                    side.add(orig);
                    Vec sum = Vec.sum(side, orig);
                    // Growth stops once orig plus the shift reaches threshold, in SIDE_FREE mode
                    // (the same value as ANYWHERE), or after the fifth pass.
                    if (!(sum.length() < threshold && mode != SIDE_FREE && k < 5)) {
                        break;
                    }
                }
                if (CharT != 0) {
                    break;
                }
            }
            before = after;
            if (CharT != 0) {
                break;
            }
        }
        return labels;
    }

    public Object getBestPosition(LabelBox box, Layout layout,
            NodeBox sourceNodeBox, NodeBox targetNodeBox) {
        // Invalid bounds are rejected before any candidates are built.
        if (LabelUtils.hasInvalidBounds(box)) {
            throw new java.lang.IllegalArgumentException("Invalid label bounds: " + box);
        }
        //own candidate generation algorithm
        DefaultLabelModelParameter param = new DefaultLabelModelParameter();
        param.setLabelBox(box);
        PointList labels = getCandidates(param, layout, sourceNodeBox, targetNodeBox);
        if (labels.isEmpty()) {
            return getDefaultKey();
        }
        PlacedLabel placed = LabelSupport.selectBest(labels, box.getCriteria());
        // The default key is returned when there are no candidates or when selection picks none.
        return placed != null ? placed.getData() : getDefaultKey();
    }

    /**
     * Computes the vector by which a label of the given size is shifted to the
     * given side of a path segment with the given direction.
     */
    public Vec computeSideOffset(double diffX, double diffY, double w, double h,
            byte side) {
        // The returned shift moves the label just clear of the segment line. Flat segments shift
        // it vertically, steep ones horizontally.
        if (side == ANYWHERE) {
            return new Vec(0d, 0d);
        }
        double dx = Math.abs(diffX);
        double dy = Math.abs(diffY);
        // A zero-length direction gives NaN here, which is replaced by 1. A vertical segment gives
        // an infinite T, so dh / T is 0 and the shift is exactly dw.
        double T = diffY / diffX;
        if (Double.isNaN(T)) {
            T = 1d;
        }
        // The size is clamped to at least 0.01 to keep h / w finite.
        w = Math.max(0.01d, w);
        h = Math.max(0.01d, h);
        double ht = h / w;
        double dw = w * 0.5d, dh = h * 0.5d;
        // For example, with w = 40, h = 20 and diff = (10, 2): T = 0.2 and 2 < 10 * 0.5, so s = 10
        // + |20 * 0.2| = 14. A positive side with diffX > 0 gives (0, -14).
        if (dy < dx * ht) {
            double s = dh + Math.abs(dw * T);
            if (isPositiveSide(side, diffX, diffY)) {
                return new Vec(0d, -s);
            }
            return new Vec(0d, s);
        }
        //the point is on the left or right side of the label...
        double s = dw + Math.abs(dh / T);
        if (isNegativeSide(side, diffX, diffY)) {
            return new Vec(-s, 0d);
        }
        return new Vec(s, 0d);
    }

    private static byte[] getSidesForMode(byte mode) {
        if (mode == ANYWHERE) {
            return new byte[]{ANYWHERE};
        } else if (mode == PathLabelModel.SIDE_PAIR) {
            return new byte[]{POSITIVE_SIDE, NEGATIVE_SIDE};
        } else {
            throw new IllegalArgumentException("Unknown model mode " + mode);
        }
    }

    /**
     * The count is how many label widths fit along a flat segment, or label heights along a steep
     * one. It is at least 2, then scaled by density and capped at 20.
     */
    private double[] computeSamples(double diffX, double diffY, double width, double height) {
        int nonPref;
        int CharT = GraphLayoutBase.debugFlag;
        double dx = Math.abs(diffX);
        double dy = Math.abs(diffY);
        double T = Math.max(0.01d, width);
        if (dy < dx * height / T) {
            nonPref = Math.max(2, (int) Math.floor(dx / T));
            if (CharT != 0) {
                nonPref = Math.max(2, (int) Math.floor(dy / height));
            }
        } else {
            nonPref = Math.max(2, (int) Math.floor(dy / height));
        }
        // For example, dx = 100 and width 30 give floor(3.33) = 3. Density 2 makes this 3 + 1 * 2
        // = 5, giving offsets 0, 0.25, 0.5, 0.75 and 1.
        nonPref = (int) (nonPref + (density - 1d) * (nonPref - 1));
        //limit to 20
        nonPref = Math.min(nonPref, 20);
        int pref = nonPref;
        double[] offsets = new double[pref];
        double each = 1d / (offsets.length - 1);
        //evenly spaced offsets from 0 to 1 along the segment
        for (int i = offsets.length - 2; i > 0; i--) {
            offsets[i] = each * i;
            if (CharT != 0) {
                return offsets;
            }
        }
        offsets[offsets.length - 1] = 1d;
        return offsets;
    }

    /**
     * Returns the label's top-left corner relative to s. The label is inset 1 + half its size from
     * each segment end and slid by offset along the remaining range, shifted to the given side.
     */
    private Point computeAnchorPoint(double offset, Point s, Point t, Size2 size, byte side) {
        int CharT = GraphLayoutBase.debugFlag;
        double dx = t.getX() - s.getX();
        double dy = t.getY() - s.getY();
        // The clamp on |dx| only affects the flat/steep test. T still uses the raw dx, so a
        // vertical segment gets an infinite T and restrictX1 = restrictY1 / T becomes 0.
        double q = Math.max(0.0000001d, Math.abs(dx));
        double dy1 = Math.abs(dy);
        double T = dy / dx;
        if (Double.isNaN(T)) {
            T = 1d;
        }
        double w = Math.max(0.01d, size.getWidth());
        double h = Math.max(0.01d, size.getHeight());
        double ht = h / w;
        double dw = w * 0.5d, dh = h * 0.5d;

        double restrictX1;
        double restrictX2;
        double restrictY2;
        double restrictY1;
        if (dy1 < q * ht) {
            //on x-axis!
            restrictX1 = dx > 0d ? 1d + dw : -(1d + dw);
            if (CharT != 0) {
                restrictX1 = -(1d + dw);
            }
            restrictX2 = dx - restrictX1;
            restrictY1 = restrictX1 * T;
            restrictY2 = dy - restrictY1;
            if (side != ANYWHERE) {
                double s2 = dh + Math.abs(T * dw);
                if (isPositiveSide(side, dx, dy)) {
                    restrictY1 -= s2;
                    restrictY2 -= s2;
                } else {
                    restrictY1 += s2;
                    restrictY2 += s2;
                }
            }
        } else {
            //on y-axis!
            double T1 = 1d / T;
            restrictY1 = dy > 0d ? 1d + dh : -(1d + dh);
            if (CharT != 0) {
                restrictY1 = -(1d + dh);
            }
            restrictY2 = dy - restrictY1;
            restrictX1 = restrictY1 / T;
            restrictX2 = dx - restrictX1;

            if (side != ANYWHERE) {
                double s2 = dw + Math.abs(T1 * dh);
                if (isNegativeSide(side, dx, dy)) {
                    restrictX1 -= s2;
                    restrictX2 -= s2;
                    if (CharT != 0) {
                        restrictX1 += s2;
                        restrictX2 += s2;
                    }
                } else {
                    restrictX1 += s2;
                    restrictX2 += s2;
                }
            }
        }
        double rw = restrictX2 - restrictX1, rh = restrictY2 - restrictY1;
        Point q1;
        // A segment shorter than the two insets reverses the range, so the label is centred on the
        // segment instead. For dx = 100, dy = 0, w = 40, offset 0.5: restrictX1 = 21, restrictX2 =
        // 79, and x = 21 + 58 * 0.5 - 20 = 30.
        if ((rw * dx < 0d) || (rh * dy < 0d)) {
            //just place the label in the center
            q1 = new Point((restrictX1 + restrictX2) * 0.5d - dw, (restrictY1 + restrictY2) * 0.5d - dh);
        } else {
            q1 = new Point(restrictX1 + (rw) * offset - dw, restrictY1 + ((rh) * offset) - dh);
        }
        return q1;
    }

    private static boolean isPositiveSide(byte side, double dx, double dy) {
        if (side == ALWAYS) {
            return true;
        } else if (side == NEVER) {
            return false;
        }
        //on x-axis!
        if (dx > 0d && side == POSITIVE_SIDE) {
            return true;
        }
        return dx < 0d && side == NEGATIVE_SIDE;
    }

    private static boolean isNegativeSide(byte side, double dx, double dy) {
        if (side == ALWAYS) {
            return true;
        } else if (side == NEVER) {
            return false;
        }
        //on y-axis
        if (dy > 0d && side == NEGATIVE_SIDE) {
            return true;
        }
        return dy < 0d && side == POSITIVE_SIDE;
    }

    /**
     * The first pass sums the total length. The second fills the first array with each segment's
     * share of that total and the second array with the path length before the segment. For
     * segments of 30 and 10, the first array is [0.75, 0.25], the second [0, 30], and the result
     * is 40.
     */
    private double computeSegmentOffsets(Path path, double[] segDistances, double[] segOffsets) {
        int CharT = GraphLayoutBase.debugFlag;
        double offset = 0d, segWidth = 0d, width;
        Point last = null, first = null;
        int j = 0;
        PointCursor it2 = path.pointCursor();
        if (!it2.hasNext()) {
            return 0d;
        }
        width = segWidth;
        Point before = it2.currentPoint();
        for (it2.next(); it2.hasNext(); it2.next()) {
            Point after = it2.currentPoint();
            double diffX = before.getX() - after.getX(), diffY = before.getY() - after.getY();
            width += Math.sqrt(diffX * diffX + diffY * diffY);
            before = after;
            if (CharT != 0) {
                break;
            }
        }

        it2 = path.pointCursor();
        first = it2.currentPoint();
        for (it2.next(); it2.hasNext(); it2.next()) {
            Point next = it2.currentPoint();
            double diffX = first.getX() - next.getX(), diffY = first.getY() - next.getY();
            double segDist = Math.sqrt(diffX * diffX + diffY * diffY);
            segOffsets[j] = offset;
            segDistances[j] = segDist / width;
            offset += segDist;

            first = next;
            j++;
            if (CharT != 0) {
                return offset;
            }
        }
        return width;
    }

    /**
     * Extra data stored with label candidates.
     */
    public static class Candidate {

        private int index;
        private double offset;
        private double distance;
        private Vec offsetVector;
        private byte side;

        /**
         * Creates a new <code>Candidate</code>.
         * @param index the candidate's segment index
         * @param offset the normalized (0..1) offset within the segment
         * @param offsetVector the shift vector
         * @param distance the normalized position along the path
         */
        public Candidate(int index, double offset, Vec offsetVector, byte side,
                double distance) {
            this.index = index;
            this.offset = offset;
            this.offsetVector = new Vec(offsetVector);
            this.side = side;
            this.distance = distance;
        }

        /**
         * index accessor.
         * @return the candidate's segment index
         */
        public int getIndex() {
            return index;
        }

        /**
         * offset accessor.
         * @return the candidate's offset z [0,1]
         */
        public double getOffset() {
            return offset;
        }

        /**
         * shift vector accessor.
         */
        public Vec getOffsetVector() {
            return offsetVector;
        }

        /**
         * Side accessor.
         */
        public byte getSide() {
            return side;
        }

        /**
         * Distance accessor.
         */
        public double getDistance() {
            return distance;
        }
    }
}
