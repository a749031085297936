package com.velmetia.labels;

import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.PointCursor;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;

/**
 * Produces label positions along the segments of an edge path. In line mode the label is pushed
 * off the segment to one side. In point mode no side offset is applied, so the label is centered
 * on the sampled point.
 */
public class LineLabelPlacer implements EdgeLabelPlacer {

    /**
     * Represents a possible placement position for a bond label.
     */
    public static class Candidate {

        /**
         * The index of the segment; negative values count from the end of the
         * path.
         */
        private int segmentIndex;
        /**
         * The fraction along the segment.
         */
        private double fraction;
        /**
         * The offset vector that is added to the position on the segment.
         */
        private Vec offset;
        /**
         * The position mode as returned by {@link #getModeCode()}.
         */
        private byte modeCode;
        /**
         * The relative position of the candidate along the whole path.
         */
        private double distanceFraction;

        /**
         * Creates a new candidate instance.
         *
         * @param segmentIndex the segment index
         * @param fraction the segment fraction
         * @param offset the offset vector, which is copied
         * @param modeCode the position mode code
         * @param distanceFraction the distance fraction
         */
        public Candidate(int segmentIndex, double fraction, Vec offset, byte modeCode, double distanceFraction) {
            this.segmentIndex = segmentIndex;
            this.fraction = fraction;
            // The vector is copied because getLabelCandidates keeps stepping the same offset vector
            // after each construction. Without the copy, candidates from earlier rounds would
            // change along with it.
            this.offset = new Vec(offset);
            this.modeCode = modeCode;
            this.distanceFraction = distanceFraction;
        }

        /**
         * Gets the segment index.
         *
         * @return the segment index.
         */
        public int getSegmentIndex() {
            return segmentIndex;
        }

        /**
         * Gets the fraction of the specified segment, i.e., the fraction where
         * this label should be placed.
         *
         * @return the fraction of the segment.
         */
        public double getFraction() {
            return fraction;
        }

        /**
         * Gets the offset vector that is added to the position on the segment.
         *
         * @return the offset vector.
         */
        public Vec getOffset() {
            // This returns the stored vector itself. The two default candidates are shared static
            // instances, so changing the returned vector changes every later default placement.
            return offset;
        }

        /**
         * Gets the side mode code of this candidate.
         *
         * @return the symbolic code of the mode.
         * @see #SIDE_CENTER
         * @see #SIDE_NONE
         * @see #SIDE_LEFT
         * @see #SIDE_RIGHT
         * @see #SIDE_ALWAYS
         */
        public byte getModeCode() {
            return modeCode;
        }

        /**
         * Gets the relative position of this candidate along the whole path.
         *
         * @return the value of the distance fraction.
         */
        public double getDistanceFraction() {
            return distanceFraction;
        }
    }

    /**
     * The symbolic point mode code.
     */
    public final static byte MODE_POINT = 0;

    /**
     * The symbolic line mode code.
     */
    public final static byte MODE_LINE = 1;

    /**
     * The symbolic center side mode code.
     */
    public final static byte SIDE_CENTER = 0;

    /**
     * The symbolic none side mode code.
     */
    public final static byte SIDE_NONE = 1;

    /**
     * The symbolic left side mode code.
     */
    public final static byte SIDE_LEFT = 2;

    /**
     * The symbolic right side mode code.
     */
    public final static byte SIDE_RIGHT = 3;

    /**
     * The symbolic always side mode code.
     */
    public final static byte SIDE_ALWAYS = 4;

    /**
     * Specifies the mode of this model, that is either MODE_POINT or MODE_LINE.
     */
    private byte mode;

    /**
     * Specifies the factor by which the first offset step away from the
     * segment is scaled.
     */
    private double spacing = 1.0d;

    /**
     * Specifies the threshold for the candidate generation: further offset
     * steps are generated while the distance between the accumulated offset
     * and the base offset stays below this value.
     */
    private double threshold = 1.0d;

    /**
     * Specifies the sampling density along each segment.
     */
    private double density = 1.0d;

    /**
     * Specifies the search radius that is used when building the path of the
     * subject edge.
     */
    private double searchRadius = 9.125d;

    /**
     * Creates a new instance of this placer model with the specified mode.
     *
     * @param mode the mode, it is either MODE_POINT or MODE_LINE
     */
    public LineLabelPlacer(byte mode) {
        this.mode = mode;
    }

    /**
     * Gets the mode of this model.
     *
     * @return mode the current mode of this instance.
     */
    public byte getMode() {
        return mode;
    }

    /**
     * Sets the spacing and threshold of this instance.
     *
     * @param spacing the new spacing
     * @param threshold the new threshold
     */
    public void setSpacingAndThreshold(double spacing, double threshold) {
        this.spacing = spacing;
        this.threshold = threshold;
    }

    /**
     * Gets the current threshold value of this instance.
     *
     * @return the value of the threshold property
     * @see #setThreshold(double)
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Sets the threshold.
     *
     * @param threshold the new minimum threshold when to suspend adding
     * offsets.
     */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Gets the value of the spacing value of this instance.
     *
     * @return the value of the spacing property
     * @see #setSpacing(double)
     */
    public double getSpacing() {
        return spacing;
    }

    /**
     * Sets the spacing.
     *
     * @param spacing the new scaling factor of the first offset step
     * @see #getSpacing()
     */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /**
     * Gets the value of the density of this instance. The density value
     * multiplies the number of probed positions on each segment.
     *
     * @return the value of the density property
     * @see #setDensity(double)
     */
    public double getDensity() {
        return density;
    }

    /**
     * Sets the density, a value that controls how many label positions are
     * probed on each segment.
     *
     * @param density the sampling density along each segment.
     */
    public void setDensity(double density) {
        this.density = density;
    }

    /**
     * Gets the value of the search radius used when building the path of the
     * edge.
     *
     * @return the value of the search radius property
     * @see #setSearchRadius(double)
     */
    public double getSearchRadius() {
        return searchRadius;
    }

    /**
     * Sets the search radius that is used when building the path of the edge.
     *
     * @param searchRadius the new search radius value
     */
    public void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }

    /**
     * Instance of default label placement for line mode.
     */
    private static final Candidate lineDefault = new Candidate(0, 0.0d, new Vec(0.0d, 0.0d), SIDE_LEFT, 0.0d);

    /**
     * Instance of default label placement for point mode.
     */
    private static final Candidate pointDefault = new Candidate(0, 0.0d, new Vec(0.0d, 0.0d), SIDE_CENTER, 0.0d);

    /**
     * Returns default placement depending on current mode.
     *
     * @return the default candidate
     */
    @Override
    public Object getDefaultPosition() {
        // Any mode other than MODE_LINE gets the point default, including values getModelCodes
        // would reject.
        return (mode == MODE_LINE) ? lineDefault : pointDefault;
    }

    /**
     * Places a label, using the specified
     * <code>placementSpecification</code>.
     *
     * @param labelSize size of the label to be placed
     * @param edgeLayout the layout of the edge to which the label belongs
     * @param fromBox the bounding box of the labeled edge source node
     * @param toBox the bounding box of the labeled edge target node
     * @param placementSpecification the candidate to use. If <code>null</code>,
     * the default candidate is used.
     * @return the bounds rectangle of the placed label
     */
    @Override
    public LabelBox getLabelPlacement(Size2 labelSize, EdgeLayout edgeLayout, NodeBox fromBox, NodeBox toBox, Object placementSpecification) {
        // A null specification falls back to the default. A non-Candidate object fails the cast
        // with ClassCastException.
        Candidate cand = (placementSpecification != null) ? (Candidate) placementSpecification : (Candidate) getDefaultPosition();

        // Get the candidate details
        int segmentIndex = cand.getSegmentIndex();
        byte modeCode = cand.getModeCode();
        double fraction = cand.getFraction();
        Vec offset = cand.getOffset();

        // Build the path of the edge
        Path path = OrthogonalRouter.buildPathWithMargin(edgeLayout, fromBox, toBox, searchRadius);

        // Get the specified segment
        LineSegment segment1 = path.getSegment((segmentIndex < 0) ? (path.length() - 1 + segmentIndex) : segmentIndex);
        LabelBox bds1 = new LabelBox(new Point(0.0d, 0.0d), labelSize);
        Rectangle2 rc1 = bds1.getRectangle();

        // A negative index counts back from the last segment. With 5 path points (segments 0 to
        // 3), -1 maps to 5 - 1 - 1 = 3. When getSegment returns null, the label is placed from the
        // source box corner.
        if (segment1 == null) {
            bds1.setLocation(fromBox.getX() + rc1.width * 0.5d, fromBox.getY() + rc1.height * 0.5d);
        } else {
            Point point1 = segment1.getStart();
            Point point2 = segment1.getEnd();
            // A zero-length segment has no slope, so a direction is taken from the difference of
            // the two port-adjusted node centers.
            if (segment1.getLength() == 0.0d) {
                // Difference of the source and target centers including the port offsets
                double dx = fromBox.getX() + fromBox.getWidth() * 0.5d + edgeLayout.getSourceOffset().x - (toBox.getX() + toBox.getWidth() * 0.5d + edgeLayout.getTargetOffset().x);
                double dy = fromBox.getY() + fromBox.getHeight() * 0.5d + edgeLayout.getSourceOffset().y - (toBox.getY() + toBox.getHeight() * 0.5d + edgeLayout.getTargetOffset().y);
                if (dx == 0 && dy == 0) {
                    // Source and target centers coincide
                    point2 = new Point(point1.x + 1e-6d, point1.y);
                    if (GraphLayoutBase.sentinel == 0) {
                        Point delta = computeOffsetPoint(fraction, point1, point2, rc1, modeCode);
                        // Add origin and offset to get position
                        point2 = Vec.offset(delta, offset);
                        Point origin = Point.add(point2, point1);
                        bds1.setLocation(origin.getX() + rc1.width * 0.5d, origin.getY() + rc1.height * 0.5d);
                        return bds1;
                    }
                }
                // For dx = 3 and dy = 4, len1 is 5 and the target point becomes point1 + (0.6e-6,
                // 0.8e-6). The direction is kept for side selection while the segment stays
                // effectively a point.
                double len1 = Math.sqrt(dx * dx + dy * dy);

                // Place the target point a tiny step away from the source point
                point2 = new Point(point1.x + 1e-6d * dx / len1, point1.y + 1e-6d * dy / len1);
            }
            // Position the label center point along the line
            Point delta = computeOffsetPoint(fraction, point1, point2, rc1, modeCode);
            // Add origin and offset to get position
            point2 = Vec.offset(delta, offset);
            // computeOffsetPoint returns the center minus the half extents, relative to the
            // segment start, so origin is the label's top-left. The half sizes are added back for
            // setLocation.
            Point origin = Point.add(point2, point1);
            bds1.setLocation(origin.getX() + rc1.width * 0.5d, origin.getY() + rc1.height * 0.5d);
        }
        return bds1;
    }

    /**
     * Computes a list of BondLine objects, that represent possible
     * configurations of the label for the current edge. The method samples
     * every segment of the computed path of the subject edge.
     *
     * @param subject the edge data object with label bounds
     * @param edgeLayout the layout of the edge
     * @param sourceBox the box of the source node
     * @param targetBox the box of the target node
     * @return the list of possible label candidate placements
     */
    @Override
    public EdgeList2 getLabelCandidates(Bond subject, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox) {
        // Get access to the label mode codes
        byte[] modes = getModelCodes(mode);

        // Get the size of the label
        LabelBox labelBounds = new LabelBox(subject.getLabelBounds());
        double width = labelBounds.getWidth();
        double height = labelBounds.getHeight();
        Size2 size1 = new Size2(width, height);

        // Prepare collection
        EdgeList2 candidates = new EdgeList2();

        // Check whether the edge has any current route representation
        Path path = OrthogonalRouter.buildPathWithMargin(edgeLayout, sourceBox, targetBox, searchRadius);
        PointCursor pc = path.pathCursor();
        // A path with no points still yields exactly one candidate, the model default placed at
        // the source box.
        if (!pc.hasNext()) {
            // Use default of this model
            labelBounds.setLocation(sourceBox.getX() + width * 0.5d, sourceBox.getY() + height * 0.5d);
            candidates.add(new BondLine(labelBounds, getDefaultPosition(), subject, false));
            return candidates;
        }

        // Store the segment fractions
        double[] fraction = new double[path.length() - 1];
        // Store the segment start positions
        double[] distanceFraction = new double[path.length() - 1];

        // Calculate the length of the total path
        double length = computeSegmentLengths(path, fraction, distanceFraction);

        Point point1 = pc.currentPoint();
        pc.next();
        int segmentIndex = 0;

        // Each iteration handles the segment from origin to point1. A path with a single point
        // runs no iteration and returns an empty list, which createModelParameter answers with the
        // default candidate.
        while (pc.hasNext()) {
            Point origin = point1;
            point1 = pc.currentPoint();

            double ux1 = point1.getX() - origin.getX();
            double uy1 = point1.getY() - origin.getY();

            // Calculate the sampling fractions along the segment
            double[] fractions1 = computeSampleFractions(ux1, uy1, width, height);

            for (int m1 = 0  ;  m1 < modes.length;  m1++) {
                // MODE_POINT and SIDE_CENTER share the value 0. Only point mode produces
                // candidates flagged as default, since line mode probes SIDE_RIGHT and
                // SIDE_ALWAYS.
                boolean isDefault = (modes[m1] == MODE_POINT);

                Vec direction = computeAnchorOffset(ux1, uy1, width, height, modes[m1]);
                Vec p1 = Vec.perpendicular(direction);
                p1.scale(spacing);
                int count = 0;
                // Each round emits one candidate per sample fraction, then moves the offset
                // outward by direction. Point mode stops after one round, and no mode exceeds five
                // rounds.
                while (true) {
                    count++;
                    for (int i1 = 0; i1 < fractions1.length; i1++) {
                        double fraction1 = fractions1[i1];
                        Point delta = computeOffsetPoint(fraction1, origin, point1, size1, modes[m1]);
                        // Add origin and offset to get position
                        delta = Vec.offset(delta, p1);
                        Point newOrigin = Point.add(delta, origin);
                        // This is the candidate's position relative to the whole path. With
                        // segments of 30 and 70 (length 100), fraction 0.5 on the second segment
                        // gives 30/100 + 0.5 * 0.7 = 0.65.
                        double fraction2 = distanceFraction[segmentIndex] / length + fraction1 * fraction[segmentIndex];
                        // Segments in the back half are stored as negative indices counted from
                        // the end. With 5 points, (5 - 2) / 2 = 1, so segments 2 and 3 become -2
                        // and -1. getLabelPlacement maps them back to 2 and 3.
                        int segIndex = (segmentIndex > (path.length() - 2) / 2) ? (1 + segmentIndex - path.length()) : segmentIndex;
                        Candidate cand1 = new Candidate(segIndex, fraction1, p1, modes[m1], fraction2);
                        // Each BondLine keeps its own bounds, so a fresh copy is made per
                        // candidate.
                        LabelBox bounds1 = new LabelBox(labelBounds);
                        bounds1.setLocation(newOrigin.getX() + width * 0.5d, newOrigin.getY() + height * 0.5d);
                        BondLine bl1 = new BondLine(bounds1, cand1, subject, isDefault);
                        candidates.add(bl1);
                    }
                    // Step the offset further until the threshold or the step limit is reached
                    p1.add(direction);
                    // The loop stops once the accumulated offset, less one direction step, reaches
                    // threshold, and in any case after the fifth round.
                    if (!((new Vec(p1.getX() - direction.getX(), p1.getY() - direction.getY()).length() < threshold)) || (mode == MODE_POINT) || count >= 5) {
                        break;
                    }
                }
            }

            pc.next();
            segmentIndex++;
        }
        return candidates;
    }

    /**
     * Returns the candidate that is selected for the given label bounds.
     *
     * @param labelBounds bounds of the label to be placed
     * @param edgeLayout current edge layout
     * @param sourceBox bounds of the edge source node
     * @param targetBox bounds of the edge target node
     * @return the best label candidate
     * @throws IllegalArgumentException if the label bounds are invalid
     */
    @Override
    public Object createModelParameter(LabelBox labelBounds, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox) {
        // NaN bounds are rejected before any geometry is derived from them.
        if (OrthogonalRouter.containsNaN(labelBounds)) {
            throw new IllegalArgumentException("Invalid label bounds: " + labelBounds);
        }
        // Create edge binding from the given parameters
        EdgeBindingImpl subject = new EdgeBindingImpl();
        subject.setBounds(labelBounds);
        // Gather label candidates from model
        EdgeList2 candidates = getLabelCandidates(subject, edgeLayout, sourceBox, targetBox);
        // Both an empty candidate list and a failed selection fall back to the default candidate.
        if (candidates.isEmpty()) {
            return getDefaultPosition();
        }
        // Select best placement
        BondLine bestPlacement = LabelUtil.selectBest(candidates, labelBounds);
        return (bestPlacement != null) ? bestPlacement.getValue() : getDefaultPosition();
    }

    /**
     * Computes a general anchor offset for the given segment slope and label
     * size. The offset can be used to determine the anchor point of a label
     * given its reference point on the segment.
     *
     * @param ux1 the relative delta x to the slope determining segment
     * @param uy1 the relative delta y to the slope determining segment
     * @param width width of the label
     * @param height height of the label
     * @param modeCode the side mode code, e.g. {@link #SIDE_LEFT}
     * @return the anchor offset
     */
    public Vec computeAnchorOffset(double ux1, double uy1, double width, double height, byte modeCode) {
        // SIDE_CENTER shares this value, so it also gets no anchor offset.
        if (modeCode == MODE_POINT) {
            return new Vec(0.0d, 0.0d);
        }
        // Calculate center point delta offsets
        double dux1 = Math.abs(ux1);
        double duy1 = Math.abs(uy1);
        // A vertical segment gives an infinite slope. That takes the second branch with dx1 equal
        // to half the width. A zero-length segment gives 0/0, which is replaced by 1.
        double my1 = uy1 / ux1;
        if (Double.isNaN(my1)) {
            my1 = 1;
        }

        // Set measures of the label
        double w1 = Math.max(0.01d, width);
        double h1 = Math.max(0.01d, height);
        double f1 = h1 / w1;

        // Half extents of the label
        double rt1 = 0.5d * w1;
        double rh1 = 0.5d * h1;

        double dx1;
        double dy1;

        // The branch depends on whether the segment is flatter than the label's diagonal, that is
        // |uy1| / |ux1| < height / width.
        if (duy1 < dux1 * f1) {
            // LineSegment is flatter than the label, offset vertically
            dy1 = rh1 + Math.abs(rt1 * my1); // solved delta y coordinate
            if (isFlippedVertically(modeCode, ux1, uy1)) {
                // Place on backside y
                dy1 = -dy1;
            }
            dx1 = 0;
        } else {
            // LineSegment is steeper than the label, offset horizontally
            dx1 = rt1 + Math.abs(rh1 / my1); // solved delta x coordinate
            if (isFlippedHorizontally(modeCode, ux1, uy1)) {
                dx1 = -dx1;
            }
            dy1 = 0;
        }
        return new Vec(dx1, dy1);
    }

    /**
     * Performs mode mapping for the specified mode.
     *
     * @param mode mode of resulting array
     * @return array of mode codes
     */
    private static byte[] getModelCodes(byte mode) {
        if (mode == MODE_POINT) {
            return new byte[]{MODE_POINT};
        }
        if (mode == MODE_LINE) {
            // Line mode probes both SIDE_RIGHT and SIDE_ALWAYS, which pick opposite sides for the
            // same segment direction.
            return new byte[]{SIDE_RIGHT, SIDE_ALWAYS};
        }
        // The constructor accepts any byte, so an unknown mode only fails here, on the first
        // candidate computation.
        throw new IllegalArgumentException("Unknown model mode " + mode);
    }

    /**
     * Calculates sampling positions depending on the density and slope.
     *
     * @param ux1 the delta x to the origin of the segment
     * @param uy1 the delta y to the origin of the segment
     * @param width the width of the label
     * @param height the height of the label
     * @return fractions of the sampling steps from origin (0.0) to target point
     * (1.0)
     */
    private double[] computeSampleFractions(double ux1, double uy1, double width, double height) {
        double duy1 = Math.abs(uy1);
        double dux1 = Math.abs(ux1);

        // Set measures of the label
        double w1 = Math.max(0.01d, width);
        double h1 = height;

        int cs1;
        // Probes are spaced by label widths along flat segments and by label heights along steep
        // ones, with at least two per segment. For |ux1| = 100 and width 20, cs1 is 5.
        if (duy1 < dux1 * h1 / w1) {
            // For horizontal label, iterate probing locations horizontally
            cs1 = Math.max(2, (int) Math.floor(dux1 / w1));
        } else {
            // Vertical target, iterate probing locations vertically
            cs1 = Math.max(2, (int) Math.floor(duy1 / h1));
        }

        // Density scales the gaps between probes, and the result is capped at 20. For cs1 = 4 and
        // density 2, count = 4 + 1 * 3 = 7 and delta = 1/6. With density of at least 1, count
        // stays at least 2, so delta is finite.
        int count = Math.min((int) (cs1 + (density - 1) * (cs1 - 1)), 20);
        double delta = 1.0d / (count - 1);

        double[] fractions = new double[count];

        // fractions[0] keeps the array's initial 0.0, so the first probe is always the segment
        // start and the last is exactly 1.0.
        for (int i1 = count - 2; i1 > 0; i1--) {
            fractions[i1] = delta * i1;
        }
        fractions[count - 1] = 1.0d;
        return fractions;
    }

    /**
     * Computes a single offset point on a straight segment on which the center
     * of the label should be positioned.
     *
     * @param fraction the requested fraction of the offset
     * @param sourcePoint the source point of the segment
     * @param targetPoint the target point of the segment
     * @param labelSize the size of the label to be placed
     * @param modeCode the side mode code, e.g. {@link #SIDE_LEFT}
     * @return a single position point
     */
    private Point computeOffsetPoint(double fraction, Point sourcePoint, Point targetPoint, Size2 labelSize, byte modeCode) {
        // Get slope components
        double ux1 = targetPoint.x - sourcePoint.x;
        double uy1 = targetPoint.y - sourcePoint.y;
        // This floor lets a vertical segment take the steep branch, because |uy1| < 1e-7 * f1 is
        // then false for any visible length. A zero-length segment still takes the flat branch.
        double dux1 = Math.max(1.e-7d, Math.abs(ux1));
        double duy1 = Math.abs(uy1);
        double my1 = uy1 / ux1;
        if (Double.isNaN(my1)) {
            my1 = 1;
        }

        double x2Start;
        double x2End;

        double y2Start;
        double y2End;

        // Set measures of the label
        double w1 = Math.max(0.01d, labelSize.getWidth());
        double h1 = Math.max(0.01d, labelSize.getHeight());
        double f1 = h1 / w1;

        // Half extents of the label
        double rt1 = 0.5d * w1;
        double rh1 = 0.5d * h1;

        if (duy1 < dux1 * f1) {
            // LineSegment is flatter than the label

            // Solve for the center of the label
            if (ux1 > 0) {
                // The reference point is inset half the label width plus 1 from the segment start.
                // x2End mirrors that inset from the segment end.
                x2Start = rt1 + 1.0d;
                if (GraphLayoutBase.sentinel != 0) {
                    x2Start = -(rt1 + 1.0d);
                }
            } else {
                x2Start = -(rt1 + 1.0d);
            }
            x2End = ux1 - x2Start;

            y2Start = my1 * x2Start;
            y2End = uy1 - y2Start;

            // If line mode is active
            if (modeCode != MODE_POINT) {
                // Encapsulate the corners vertically as they stick out
                double dy1 = rh1 + Math.abs(rt1 * my1); // delta y coordinate
                if (isFlippedVertically(modeCode, ux1, uy1)) {
                    y2Start -= dy1;
                    y2End -= dy1;
                    if (GraphLayoutBase.sentinel != 0) {
                        y2Start += dy1;
                        y2End += dy1;
                    }
                } else {
                    y2Start += dy1;
                    y2End += dy1;
                }
            }
        } else {
            // LineSegment is steeper than the label

            double my2;

            // Solve for the center of the label
            if (uy1 > 0) {
                y2Start = rh1 + 1.0d;
                if (GraphLayoutBase.sentinel != 0) {
                    y2Start = -(rh1 + 1.0d);
                }
            } else {
                y2Start = -(rh1 + 1.0d);
            }
            y2End = uy1 - y2Start;

            // For a vertical segment, my1 is infinite, so x2Start and my2 are 0 and dx1 reduces to
            // half the label width.
            my2 = 1.0d / my1;
            x2Start = y2Start / my1;
            x2End = ux1 - x2Start;

            // If line mode is active
            if (modeCode != MODE_POINT) {
                // Encapsulate the corners horizontally as they stick out
                double dx1 = rt1 + Math.abs(rh1 * my2); // delta x coordinate
                if (isFlippedHorizontally(modeCode, ux1, uy1)) {
                    x2Start -= dx1;
                    x2End -= dx1;
                    if (GraphLayoutBase.sentinel != 0) {
                        x2Start += dx1;
                        x2End += dx1;
                    }
                } else {
                    x2Start += dx1;
                    x2End += dx1;
                }
            }
        }
        double xc = x2End - x2Start;
        double yc = y2End - y2Start;

        // Check whether there were any overflows
        if (xc * ux1 < 0 || yc * uy1 < 0) {
            x2Start = 0.5d * (x2Start + x2End) - rt1;
            y2Start = 0.5d * (y2Start + y2End) - rh1;
        } else {
            // This interpolates the center between the two inset points by fraction, then
            // subtracts the half extents to give the top-left corner.
            x2Start += xc * fraction - rt1;
            y2Start += yc * fraction - rh1;
        }
        return new Point(x2Start, y2Start);
    }

    /**
     * Checks whether the mode code and the slope indicate a flipped labeling.
     *
     * @param modeCode the side mode code, e.g. {@link #SIDE_LEFT}
     * @param ux1 the slope x component
     * @param uy1 the slope y component
     * @return <code>true</code> if the label is flipped
     */
    private static boolean isFlippedVertically(byte modeCode, double ux1, double uy1) {
        // SIDE_LEFT always takes the negative side and SIDE_NONE never does. SIDE_CENTER falls
        // through to false.
        if (modeCode == SIDE_LEFT) {
            return true;
        }

        if (modeCode == SIDE_NONE) {
            return false;
        }

        // For a given x direction, SIDE_RIGHT and SIDE_ALWAYS choose opposite sides.
        if (ux1 > 0 && modeCode == SIDE_RIGHT) {
            return true;
        }

        if (ux1 < 0 && modeCode == SIDE_ALWAYS) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the mode code and the slope indicate a flipped labeling.
     *
     * @param modeCode the side mode code, e.g. {@link #SIDE_LEFT}
     * @param ux1 the slope x component
     * @param uy1 the slope y component
     * @return <code>true</code> if the label is flipped
     */
    private static boolean isFlippedHorizontally(byte modeCode, double ux1, double uy1) {
        if (modeCode == SIDE_LEFT) {
            return true;
        }

        if (modeCode == SIDE_NONE) {
            return false;
        }

        // In the horizontal case the flip depends on the sign of uy1 rather than ux1.
        if (uy1 > 0 && modeCode == SIDE_ALWAYS) {
            return true;
        }

        if (uy1 < 0 && modeCode == SIDE_RIGHT) {
            return true;
        }
        return false;
    }

    /**
     * Computes all segment lengths and converts the values to a vector of
     * relative segment lengths while returning the total path length. This
     * method has the side-effect of filling relative segment lengths into the
     * array <code>normalized</code> and segment start positions into the array
     * <code>distheight</code>. The arrays should be of the size, the path
     * length minus one.
     *
     * @param path the path of the edge
     * @param normalized fraction of the segment length in the total path length
     * @param distheight distance of the segment start from the path start
     * @return the total path length
     */
    private double computeSegmentLengths(Path path, double[] normalized, double[] distheight) {
        Point point2;
        Point point3 = null;

        // A path with no points leaves both arrays untouched. Otherwise each array needs one slot
        // per segment, path length minus one.
        PointCursor pathCursor = path.pathCursor();
        if (!pathCursor.hasNext()) {
            return 0.0d;
        }
        double length = 0.0d;
        point3 = pathCursor.currentPoint();
        pathCursor.next();
        while (pathCursor.hasNext()) {
            point2 = point3;
            point3 = pathCursor.currentPoint();
            double dx1 = point2.getX() - point3.getX();
            double dy1 = point2.getY() - point3.getY();
            length += Math.sqrt(dx1 * dx1 + dy1 * dy1);
            pathCursor.next();
            if (GraphLayoutBase.sentinel != 0) {
                break;
            }
        }
        // A second pass is needed because each ratio divides by the total length from the first
        // pass. The ratios then sum to 1.
        pathCursor = path.pathCursor();
        point3 = pathCursor.currentPoint();
        pathCursor.next();
        double positionLength = 0.0d;
        int index = 0;
        while (pathCursor.hasNext()) {
            point2 = point3;
            point3 = pathCursor.currentPoint();
            double dx1 = point2.getX() - point3.getX();
            double dy1 = point2.getY() - point3.getY();
            double segmentLength = Math.sqrt(dx1 * dx1 + dy1 * dy1);
            // This stores the absolute distance of the segment start. getLabelCandidates divides it
            // by the total length itself.
            distheight[index] = positionLength;
            normalized[index] = segmentLength / length;
            positionLength += segmentLength;
            index++;
            pathCursor.next();
            if (GraphLayoutBase.sentinel != 0) {
                break;
            }
        }
        return length;
    }
}
