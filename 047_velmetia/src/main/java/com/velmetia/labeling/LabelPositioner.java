/*
 * Computes where an edge label sits next to the orthogonal route between a source and a target
 * box, for any combination of nine bit-coded positions. getLabelCandidates places a box for every
 * allowed position and wraps each in a BondLine. createModelParameter passes those candidates to
 * LabelUtil.selectBest to turn given label bounds back into a position value. placeAt builds the
 * route, picks its first, middle or last segment by position and optionally rotates the label
 * along it. It then either hugs the end box through placeBetween and computeOffset or floats the
 * label beside a point with placeAtPoint. The distance, angle, rotation and mirroring settings are
 * read on every placement, so changing them affects each later call.
 */
package com.velmetia.labeling;

import com.velmetia.labels.Bond;
import com.velmetia.labels.BondLine;
import com.velmetia.labels.EdgeBindingImpl;
import com.velmetia.labels.EdgeLabelPlacer;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.LabelUtil;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.OrthogonalRouter;

import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Ray;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;

import java.util.ArrayList;

/**
 * Provides label placement strategy for supplied layouts and bounds.
 */
public class LabelPositioner implements EdgeLabelPlacer {
  /**
   * Each position is a single bit so that allowedPositions can hold any combination;
   * createPosition accepts only these nine single-bit values.
   */
  public static final int TOP_LEFT     = 0x0001;
  public static final int HEAD         = 0x0002;
  public static final int TOP_RIGHT    = 0x0004;
  public static final int LEFT         = 0x0008;
  public static final int RIGHT        = 0x0010;
  public static final int BOTTOM       = 0x0020;
  public static final int BOTTOM_LEFT  = 0x0040;
  public static final int CENTER       = 0x0080;
  public static final int BOTTOM_RIGHT = 0x0100;
  /**
   * Equals HEAD | RIGHT (0x02 | 0x10).
   */
  public static final int TOP_BOTTOM_MASK = 0x0012;
  /**
   * Same bit as CENTER.
   */
  public static final int CENTER_FLAG = 0x0080;
  /**
   * Covers the six low bits, TOP_LEFT through BOTTOM, and is the default allowed set, so
   * BOTTOM_LEFT, CENTER and BOTTOM_RIGHT are off unless a mask is passed in.
   */
  public static final int LEFT_RIGHT_MASK = 0x003f;
  /**
   * BOTTOM_LEFT | CENTER | BOTTOM_RIGHT (0x40 | 0x80 | 0x100 = 0x1c0). getLabelCandidates marks these
   * same three positions as top candidates.
   */
  public static final int OUTER_MASK = 0x01c0;
  /**
   * Extra margin around a node box, used when deciding whether a route end touches the box, when
   * parking a label beside the box, and in placeBetween's retry test.
   */
  private static final double LABEL_GAP = 5.0d;

  /**
   * Side codes returned by sideOf and sideOfExtended and consumed by computeOffset.
   */
  private static final byte SIDE_TOP = 0;
  private static final byte SIDE_BOTTOM = 1;
  private static final byte SIDE_LEFT = 2;
  private static final byte SIDE_RIGHT = 3;

  /**
   * Bit mask of the allowed positions.
   */
  private int allowedPositions = LEFT_RIGHT_MASK;
  /**
   * Distance to the neighbouring element or to the border of the
   * box.
   */
  private double distance = 2.0d;
  /**
   * Additional rotation by the given angle.
   */
  private double angle;
  /**
   * Rotates label to the edge direction.
   */
  private boolean autoRotate = true;
  /**
   * Mirrors the label to the other side of the line.
   */
  private boolean mirrored = false;

  /**
   * Length below which two route points count as coincident, and the length of the direction nudge
   * given to a zero-length segment.
   */
  private static final double EPSILON = 1e-4d;
  /**
   * Reference axis for every angle measured here.
   */
  private static final Vec UNIT_X = new Vec(1, 0);

  /**
   * Creates labeler with the default set of positions.
   */
  public LabelPositioner() {
    this(LEFT_RIGHT_MASK);
  }

  /**
   * Creates instance with restricted set of allowed positions.
   * @param pos bit mask of positions
   */
  public LabelPositioner(final int pos) {
    this.allowedPositions = pos;
  }

  public int getAllowedPositions() {
    return allowedPositions;
  }

  public boolean isMirrored() {
    return mirrored;
  }

  public void setMirrored(final boolean mirrored) {
    this.mirrored = mirrored;
  }

  public boolean isAutoRotate() {
    return autoRotate;
  }

  public void setAutoRotate(final boolean autoRotated) {
    this.autoRotate = autoRotated;
  }

  public double getAngle() {
    return angle;
  }

  public void setAngle(final double angle) {
    this.angle = angle;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(final double distance) {
    // Stored as a magnitude, so setDistance(-3) keeps 3; the side of the line is chosen by
    // position and mirroring, never by sign.
    this.distance = Math.abs(distance);
  }

  /**
   * Preference order is CENTER, BOTTOM_LEFT, RIGHT, LEFT; when none of these is allowed, for
   * example with a mask of only TOP_LEFT, it still returns CENTER, which isAllowed then rejects.
   */
  public Object getDefaultPosition() {
    if ((allowedPositions & CENTER) != 0) {
      return new PositionValue(CENTER);
    }
    if ((allowedPositions & BOTTOM_LEFT) != 0) {
      return new PositionValue(BOTTOM_LEFT);
    }
    if ((allowedPositions & RIGHT) != 0) {
      return new PositionValue(RIGHT);
    }
    if ((allowedPositions & LEFT) != 0) {
      return new PositionValue(LEFT);
    }
    return new PositionValue(CENTER);
  }

  /**
   * The order here is the order of the candidates returned by getLabelCandidates.
   */
  private Object[] getAllPositions() {
    final ArrayList l = new ArrayList();
    l.add(new PositionValue(TOP_LEFT));
    l.add(new PositionValue(HEAD));
    l.add(new PositionValue(TOP_RIGHT));
    l.add(new PositionValue(LEFT));
    l.add(new PositionValue(RIGHT));
    l.add(new PositionValue(BOTTOM));
    l.add(new PositionValue(BOTTOM_LEFT));
    l.add(new PositionValue(CENTER));
    l.add(new PositionValue(BOTTOM_RIGHT));
    return l.toArray();
  }

  /**
   * Places a candidate for every allowed position and lets LabelUtil.selectBest pick the one
   * matching labelBounds; the result is that candidate's position value, or the default position
   * when no position is allowed.
   */
  public Object createModelParameter(final LabelBox labelBounds,
      final EdgeLayout layout, final NodeBox src,
      final NodeBox tgt) {
    if (LabelUtils.isInvalidBounds(labelBounds)) {
      throw new IllegalArgumentException(
          "Invalid label bounds: " + labelBounds);
    }
    // Only the bounds are set here; getLabelCandidates takes the label size from this binding
    // through getRoute().getSize().
    final EdgeBindingImpl param = new EdgeBindingImpl();
    param.setBounds(labelBounds);
    final PointList l = getLabelCandidates(param, layout, src, tgt);
    if (l.isEmpty()) {
      return getDefaultPosition();
    }
    final BondLine m = LabelUtil.selectBest(l, labelBounds);
    return m.getParameter();
  }

  /**
   * Creates a label position value.
   * @param position base position
   * @return label position
   * @throws IllegalArgumentException if the position value is not
   * valid
   * @see #LEFT
   * @see #RIGHT
   * @see #TOP_LEFT
   * @see #TOP_RIGHT
   * @see #BOTTOM_LEFT
   * @see #BOTTOM_RIGHT
   */
  public static Object createPosition(final int position) {
    // Only the nine single-bit constants pass; combined masks such as LEFT_RIGHT_MASK (0x3f) fall
    // through to the exception.
    switch (position) {
    case TOP_LEFT:
      // fallthrough
    case HEAD:
      // fallthrough
    case TOP_RIGHT:
      // fallthrough
    case LEFT:
      // fallthrough
    case RIGHT:
      // fallthrough
    case BOTTOM:
      // fallthrough
    case BOTTOM_LEFT:
      // fallthrough
    case CENTER:
      // fallthrough
    case BOTTOM_RIGHT:
      return new PositionValue(position);
    }
    throw new IllegalArgumentException("Invalid position: " + position);
  }

  /**
   * Get the position value for the given model parameter.
   * @param modelParameter model parameter
   * @return position
   * @throws IllegalArgumentException if the parameter value is not
   * valid
   */
  public static int getPosition(final Object modelParameter) {
    // An object that is not a PositionValue is reported as an IllegalArgumentException instead of
    // the cast failure.
    try {
      return ((PositionValue)modelParameter).getPosition();
    } catch (final ClassCastException ex) {
      throw new IllegalArgumentException("Invalid model parameter type.");
    }
  }

  /**
   * A value passes when any of its bits overlaps the mask; other parameter types are never
   * allowed.
   */
  public boolean isAllowed(final Object modelParameter) {
    if (modelParameter instanceof PositionValue) {
      final int pos = ((PositionValue)modelParameter).getPosition();
      return (getAllowedPositions() & pos) != 0;
    }
    return false;
  }

  public LabelBox getLabelPlacement(final Size2 size, final EdgeLayout lout,
      final NodeBox src, final NodeBox tgt,
      final Object modelParameter) {
    // Foreign parameter types fall back to getDefaultPosition instead of failing.
    final PositionValue pos = modelParameter instanceof PositionValue ?
                        (PositionValue)modelParameter : (PositionValue)getDefaultPosition();
    return placeAt(size, lout, src, tgt, PositionValue.positionValue(pos));
  }

  /**
   * Candidates follow getAllPositions order and skip disallowed bits; the BondLine flag is true
   * only for CENTER, BOTTOM_LEFT and BOTTOM_RIGHT, the same three that placeAtPoint puts straight
   * onto the route without an offset.
   */
  public PointList getLabelCandidates(final Bond param,
      final EdgeLayout lout, final NodeBox src, final NodeBox tgt) {
    final PointList l = new PointList();
    final Object[] values = getAllPositions();
    for (int i = 0; i < values.length; i++) {
      final int pos = PositionValue.positionValue((PositionValue)values[i]);
      if ((allowedPositions & pos) == 0) {
        continue;
      }
      boolean top = false;
      if ((pos == CENTER) || (pos == BOTTOM_LEFT) || (pos == BOTTOM_RIGHT)) {
        top = true;
      }
      final LabelBox box = placeAt(param.getRoute().getSize(), lout, src,
                                   tgt, pos);
      l.add(new BondLine(box, values[i], param, top));
    }
    return l;
  }

  /**
   * Places the label at the given position.
   * @param size label size
   * @param lout layout
   * @param sbox source box
   * @param tbox target box
   * @param pos position
   * @return label bounds
   */
  protected LabelBox placeAt(final Size2 size, final EdgeLayout lout,
      final NodeBox sbox, final NodeBox tbox, final int pos) {
    // Starts at the origin with the configured angle; autoRotate below replaces that angle.
    LabelBox bounds = new LabelBox(new Point(0, 0), size);
    bounds.setAngle(angle);
    // Route points with zero margin; the label is placed relative to one of its segments.
    final Path p = OrthogonalRouter.buildPathWithMargin(lout, sbox, tbox, 0.0d);
    final Point[] path = p.getPoints();
    // With no usable segment the label is moved to the source box's x plus half the label width
    // and its y minus half the label height.
    if (path.length < 2) {
      final Rectangle2 rb = bounds.getBounds();
      bounds.moveTo(sbox.getX() + 0.5d * rb.width, sbox.getY() - 0.5d * rb.height);
      return bounds;
    } else if (path.length == 2 && Point.distanceBetween(path[0], path[1]) < EPSILON) {
      bounds.moveTo(path[0].x, path[0].y);
      return bounds;
    }
    // Half the total route length; for example segments of 10, 30 and 20 give 60, so min is 30.
    double min = 0;
    for (int i = 0; i < path.length - 1; i++) {
      min += Point.distanceBetween(path[i], path[i + 1]);
    }
    min /= 2.0d;
    double min2 = 0;
    int index = 0;
    // Finds the segment holding the route's midpoint: with the lengths above the running sum is
    // 10, then 40, so index is 1. If every segment has zero length the sum never exceeds half and
    // index stays 0.
    for (int i = 0; i < path.length - 1; i++) {
      min2 += Point.distanceBetween(path[i], path[i + 1]);
      if (min2 > min) { // first segment that passes the middle of the path
        index = i;
        break;
      }
    }
    // HEAD, CENTER and RIGHT use the middle segment, TOP_RIGHT, BOTTOM_RIGHT and BOTTOM the last
    // one, and all other values the first one.
    int seg = 0;
    if (pos == HEAD || pos == CENTER || pos == RIGHT) {
      seg = index;
    } else if (pos == TOP_RIGHT || pos == BOTTOM_RIGHT || pos == BOTTOM) {
      seg = path.length - 2;
    }
    Point from = path[seg];
    Point to = path[seg + 1];

    // distanceToSegment and the rotation need a nonzero direction, so a degenerate segment is
    // stretched by EPSILON along the vector from the target center (shifted by the layout's last
    // point) to the source center (shifted by its first point), or along +x when the two coincide.
    if (from.equals(to)) {// zero-length segment
      final double dx = sbox.getX() + 0.5d * sbox.getWidth() + lout.getFirstPoint().x - (tbox.getX() + 0.5d * tbox.getWidth() + lout.getLastPoint().x);
      final double dy = sbox.getY() + 0.5d * sbox.getHeight() + lout.getFirstPoint().y - (tbox.getY() + 0.5d * tbox.getHeight() + lout.getLastPoint().y);
      if (dx == 0.0d && dy == 0.0d) {
        to = new Point(from.x + EPSILON, from.y);
      } else {
        final double length = Math.sqrt(dx * dx + dy * dy);
        // Dividing by length keeps the nudge exactly EPSILON long however far apart the boxes are.
        to = new Point(from.x + EPSILON * dx / length,
                       from.y + EPSILON * dy / length);
      }
    }
    // The label follows the segment direction minus the configured extra angle, folded into the 0
    // to 2π range by normalizeAngle.
    if (autoRotate) {
      final Vec dir = new Vec(to, from);
      bounds.setAngle(normalizeAngle(Vec.angleBetween(dir, new Vec(1.0d, 0.0d)) - angle));
    }
    LineSegment segment = new LineSegment(from, to);
    // Start-side positions hug the source box when the segment's first point lies within LABEL_GAP
    // of it; otherwise they float beside that point.
    if (pos == TOP_LEFT || pos == BOTTOM_LEFT || pos == LEFT) {
      if (isNearBounds(sbox, from, LABEL_GAP)) {
        placeAlongEnd(bounds, segment, sbox, pos, seg == index);
        return bounds;
      } else { // free floating
        placeAtPoint(bounds, segment, from, pos);
        return bounds;
      }
    }
    // End-side positions do the same against the target box at the segment's last point.
    if (pos == TOP_RIGHT || pos == BOTTOM_RIGHT || pos == BOTTOM) {
      if (isNearBounds(tbox, to, LABEL_GAP)) {
        placeAlongStart(bounds, segment, tbox, pos, seg == index);
        return bounds;
      } else {
        // Free floating
        placeAtPoint(bounds, segment, to, pos);
        return bounds;
      }
    }
    // HEAD, CENTER, RIGHT and any other value sit beside the midpoint of the chosen segment.
    placeAtPoint(bounds, segment,
                 new Point((from.x + to.x) / 2.0d, (from.y + to.y) / 2.0d), pos);
    return bounds;
  }

  /**
   * Strict comparisons against the box grown by eps on every side, so a point exactly eps away
   * counts as not near.
   */
  private static boolean isNearBounds(final NodeBox box,
      final Point point, final double eps) {
    // Quick test - slightly extended bounding box
    return box.getX() - eps < point.x && box.getX() + box.getWidth() + eps > point.x &&
           box.getY() - eps < point.y && box.getY() + box.getHeight() + eps > point.y;
  }

  /**
   * One 2π is added to a negative input and whole turns are removed above 2π, so -π/2 becomes 3π/2
   * and 5π becomes π.
   */
  private static double normalizeAngle(double angle) {
    if (angle < 0) {
      angle += 2 * Math.PI;
    }
    while (angle > 2 * Math.PI) {
      angle -= 2 * Math.PI;
    }
    return angle;
  }

  /**
   * Maps the direction to one of four 90° sectors centered on π/2 (top), π (left) and 3π/2
   * (bottom); everything else, below π/4 or from 7π/4 up, counts as right. For example 0.6π gives
   * SIDE_TOP.
   */
  private static byte sideOf(final LineSegment segment) {
    final double angle = Vec.angleBetween(segment.getDirection(), UNIT_X);
    if (angle >= 0.25d * Math.PI && angle < 0.75d * Math.PI) {
      return SIDE_TOP;
    }
    if (angle >= 0.75d * Math.PI && angle < 1.25d * Math.PI) {
      return SIDE_LEFT;
    }
    if (angle >= 1.25d * Math.PI && angle < 1.75d * Math.PI) {
      return SIDE_BOTTOM;
    }
    return SIDE_RIGHT;
  }

  /**
   * Alternative side for the segment direction, used when the side from
   * {@link #sideOf(LineSegment)} gives a poor placement.
   */
  private static byte sideOfExtended(final LineSegment segment) {
    // Returns one of the two sides next to sideOf's choice, picked by which half of that sector
    // the angle lies in; for example 0.3π, a top-sector angle below π/2, gives SIDE_RIGHT, and
    // 0.1π in the right sector gives SIDE_TOP.
    final double angle = Vec.angleBetween(segment.getDirection(), UNIT_X);
    if (angle >= 0.25d * Math.PI && angle < 0.75d * Math.PI) {
      if (angle <= 0.5d * Math.PI) {
        return SIDE_RIGHT;
      } else {
        return SIDE_LEFT;
      }
    }
    if (angle >= 0.75d * Math.PI && angle < 1.25d * Math.PI) {
      if (angle <= 1.0d * Math.PI) {
        return SIDE_TOP;
      } else {
        return SIDE_BOTTOM;
      }
    }
    if (angle >= 1.25d * Math.PI && angle < 1.75d * Math.PI) {
      if (angle <= 1.5d * Math.PI) {
        return SIDE_LEFT;
      } else {
        return SIDE_RIGHT;
      }
    }
    if (angle <= Math.PI) {
      return SIDE_TOP;
    } else {
      return SIDE_BOTTOM;
    }
  }

  private void placeAtPoint(final LabelBox box, final LineSegment segment,
      final Point point, final int position) {
    // These three positions put the box straight onto the point with no offset.
    if (position == CENTER || position == BOTTOM_RIGHT ||
        position == BOTTOM_LEFT) { // no distance
      box.moveTo(point.x, point.y);
      return;
    }
    // The offset runs along the segment's perpendicular; the checks below choose which side of the
    // line it points to.
    Vec dir = Vec.perpendicular(segment.getDirection());
    if (mirrored) {
      // Mirrored mode flips only the RIGHT, LEFT and BOTTOM group, so that group and the HEAD,
      // TOP_LEFT and TOP_RIGHT group land on opposite sides.
      if (position == RIGHT || position == LEFT || position == BOTTOM) {
        dir = new Vec(-dir.getX(), -dir.getY());
      }
    } else {
      // Otherwise the side depends on where the perpendicular points: RIGHT, LEFT and BOTTOM are
      // flipped when its angle from +x is at least π, the HEAD group when it is below π, which
      // again keeps the two groups on opposite sides of the line.
      final double angle = Vec.angleBetween(UNIT_X, dir);
      if ((angle >= Math.PI && (position == RIGHT || position == BOTTOM ||
                                position == LEFT)) ||
          (angle < Math.PI && (position == HEAD || position == TOP_LEFT ||
                               position == TOP_RIGHT))) {
        dir = new Vec(-dir.getX(), -dir.getY());
      }
    }

    // The overshoot is corrected below by measuring the real corner gap, so the final gap does not
    // depend on this estimate.
    dir.scale(distance + box.getWidth() + box.getHeight());// estimate the max
    final Point p = Vec.offset(point, dir);
    box.moveTo(p.x, p.y);
    // dis is the smallest line distance of any corner; the box is then moved back toward the line
    // by dis minus distance, so a nearest corner 25 away with distance 2 gives a pull-back of 23
    // and leaves a gap of 2.
    final Point[] corners = LabelBox.getCorners(box);
    double dis = Double.MAX_VALUE;
    for (int i = 0; i < corners.length; i++) {
      dis = Math.min(dis, distanceToSegment(segment, corners[i]));
    }
    // Pull the box back so that its closest corner keeps the distance
    Vec pulledDir = new Vec(-dir.getX(), -dir.getY());
    pulledDir.normalize();
    pulledDir.scale(dis - distance);
    final Point s = Vec.offset(p, pulledDir);
    box.moveTo(s.x, s.y);
  }

  /**
   * Places the label near the end point of the segment at the given box.
   * @param box box
   * @param segment segment
   * @param bounds end box
   * @param position position code
   * @param fromSourcePoint whether the segment is the middle segment
   */
  private void placeAlongStart(final LabelBox box,
      final LineSegment segment, final NodeBox bounds, final int position,
      final boolean fromSourcePoint) {
    // The segment's end point is the one at the box, so placeBetween measures the direction from
    // it back toward the start; first is false for this target-side case.
    placeBetween(box, segment.getEnd(), segment.getStart(), bounds, position, false, fromSourcePoint);
  }

  /**
   * Places the label near the start point of the segment at the given box.
   * @param box box
   * @param segment segment
   * @param bounds start box
   * @param position position code
   * @param fromSourcePoint whether the segment is the middle segment
   */
  private void placeAlongEnd(final LabelBox box, final LineSegment segment,
      final NodeBox bounds, final int position, final boolean fromSourcePoint) {
    // Here the start point is at the box and the direction runs toward the end; first is true for
    // this source-side case.
    placeBetween(box, segment.getStart(), segment.getEnd(), bounds, position, true, fromSourcePoint);
  }

  private void placeBetween(final LabelBox box, final Point end,
      final Point pointAway, final NodeBox bounds, final int position,
      final boolean first, final boolean fromSourcePoint) {
    // Node box copied into a Rectangle2 for the gap measurement and the pointAway checks.
    final Rectangle2 b = new Rectangle2(bounds.getX(), bounds.getY(),
                                        bounds.getWidth(), bounds.getHeight());
    // Built from the box point outward, so sideOf reports the side of the box the route leaves
    // from.
    final LineSegment segment = new LineSegment(end, pointAway);
    final byte side = sideOf(segment);

    Point pos = computeOffset(side, segment, box, bounds, position, first,
                              fromSourcePoint);
    box.setCenter(pos);

    // t is the gap between the node box and the placed label.
    final double t = GeometryDistance.rectToShapeDistance(b, box);
    // Label bounds, whose half width and half height widen the box in the retry test.
    final Rectangle2 c = box.getBounds();

    // retry with the alternative side if the label is not at a fitting distance
    if ((t < 2.5d || t > 6.0d) &&
        ((side == SIDE_TOP || side == SIDE_BOTTOM) &&
         (pointAway.x < b.getX() - LABEL_GAP - 0.5d * c.width ||
          pointAway.x > b.getX() + b.getWidth() + LABEL_GAP + 0.5d * c.width) ||
         (side == SIDE_LEFT || side == SIDE_RIGHT) &&
         (pointAway.y < b.getY() - LABEL_GAP - 0.5d * c.height ||
          pointAway.y > b.getY() + b.getHeight() + LABEL_GAP + 0.5d * c.height))) {
      // Reached when the gap lies outside 2.5 to 6 and pointAway lies beyond the box, widened by
      // LABEL_GAP plus half the label size, along the axis running along that side: x for top or
      // bottom, y for left or right. The neighbouring side from sideOfExtended is then tried.
      final byte newSide = sideOfExtended(segment);
      box.setCenter(computeOffset(newSide, segment, box, bounds,
                                  position, first, fromSourcePoint));
      final double newDist = GeometryDistance.rectToShapeDistance(b, box);
      // The retry is undone when it comes closer than 2.5, or when it widens an already wide
      // enough gap; t = 8 with newDist = 4 keeps the new side, t = 8 with newDist = 10 reverts,
      // and t = 1 with newDist = 3 keeps the new side.
      if (newDist < 2.5d || newDist > t && t > 2.5d) {
        box.setCenter(pos);
      }
    }
  }

  private Point computeOffset(final byte side, final LineSegment segment,
      final LabelBox box, final NodeBox target, final int position,
      final boolean first, final boolean fromSourcePoint) {
    // Works on a copy: each side block parks it beyond the box edge, slides it parallel to that
    // edge until a reference point lies on the segment's line, and then steps it off by distance.
    final LabelBox l = new LabelBox(box);
    final Point beg = segment.getStart();
    final Point end = segment.getEnd();
    final Ray segmentRay = segment.getRay();
    final Vec dir = segment.getDirection();
    final double angle = Vec.angleBetween(dir, UNIT_X);
    final Rectangle2 r = l.getBounds();
    if (side == SIDE_TOP) {
      // flip sends the label to the lower-x side of the segment; mirrored mode ties it to first
      // and the TOP_ corner, otherwise the angle decides, so TOP_LEFT at 0.4π flips.
      boolean flip = false;
      if (mirrored) {
        if (first && position == TOP_LEFT || !first && position == TOP_RIGHT) {
          flip = true;
        }
      } else {
        if ((position == TOP_LEFT || position == TOP_RIGHT) &&
            (angle <= 0.5d * Math.PI)) {
          flip = true;
        } else if ((position == LEFT || position == BOTTOM) &&
                   (angle > 0.5d * Math.PI)) {
          flip = true;
        }
      }
      // y starts one gap plus half the label height above the box top, but is raised to at least
      // the segment end's y.
      double y = target.getY() - LABEL_GAP -0.5d * r.getHeight();
      if (y < end.y) {
        y = end.y;
      }
      // Parked a full label width outside the segment's x range so the slide below approaches the
      // line from outside.
      final double pos = flip ? Math.min(beg.x, end.x) - r.width :
                         Math.max(beg.x, end.x) + r.width;
      l.moveTo(pos, y);
      // BOTTOM_LEFT and BOTTOM_RIGHT align their center with the line; the other positions align
      // the corner nearest to it.
      final Point refPoint = position == BOTTOM_LEFT ||
                      position == BOTTOM_RIGHT ? l.getCenter() :
                      closestPoint(LabelBox.getCorners(l), segment);
      final double xIntersect = Ray.intersect(segmentRay,
          new Ray(refPoint, new Vec(1, 0))).x;
      // Shifting by the x difference puts the reference point on the segment's line.
      l.shift(xIntersect - refPoint.x, 0);

      if (position == BOTTOM_LEFT || position == BOTTOM_RIGHT) {
        ;
      } else {
        // Then steps off by distance, toward lower x when flipped.
        l.shift(flip ? -distance : distance, 0);
      }
    }
    if (side == SIDE_BOTTOM) {
      boolean flip = false;
      if (mirrored) {
        if (first && position == LEFT || !first && position == BOTTOM) {
          flip = true;
        }
      } else {
        // Mirror of the top case: LEFT and BOTTOM flip above 1.5π, the TOP_ corners at or below
        // it.
        if ((position == LEFT || position == BOTTOM) && (angle > 1.5d * Math.
            PI)) {
          flip = true;
        } else if ((position == TOP_LEFT || position == TOP_RIGHT) &&
                   (angle <= 1.5d * Math.PI)) {
          flip = true;
        }
      }
      // y starts one gap plus half the label height below the box bottom, capped at the segment
      // end's y.
      double y = target.getY() + target.getHeight() + LABEL_GAP +
                 0.5d * r.getHeight();
      if (y > end.y) {
        y = end.y;
      }
      final double pos = flip ? Math.min(beg.x, end.x) - r.width :
                         Math.max(beg.x, end.x) + r.width;
      l.moveTo(pos, y);
      final Point refPoint = position == BOTTOM_LEFT ||
                position == BOTTOM_RIGHT ? l.getCenter() :
                closestPoint(LabelBox.getCorners(l), segment);
      final double xIntersect = Ray.intersect(segmentRay,
          new Ray(refPoint, new Vec(1, 0))).x;
      l.shift(xIntersect - refPoint.x, 0);

      if (position == BOTTOM_LEFT || position == BOTTOM_RIGHT) {
        ;
      } else {
        l.shift(flip ? -distance : distance, 0);
      }
    }
    if (side == SIDE_LEFT) {
      boolean flip = false;
      if (mirrored) {
        if (first && position == TOP_LEFT || !first && position == TOP_RIGHT) {
          flip = true;
        }
      } else {
        // Without mirroring only LEFT and BOTTOM flip, whatever the angle; flipping puts the label
        // past the segment's higher y.
        if (position == LEFT || position == BOTTOM) {
          flip = true;
        }
      }
      // x starts one gap plus half the label width left of the box, raised to at least the segment
      // end's x; the label then slides vertically onto the line.
      double x = target.getX() - LABEL_GAP - 0.5d * r.getWidth();
      if (x < end.x) {
        x = end.x;
      }
      final double pos = flip ? Math.max(beg.y, end.y) + r.height :
                         Math.min(beg.y, end.y) - r.height;
      l.moveTo(x, pos);
      final Point refPoint = position == BOTTOM_LEFT ||
                             position == BOTTOM_RIGHT ? l.getCenter() :
                             closestPoint(LabelBox.getCorners(l), segment);

      final double intersect = Ray.intersect(segmentRay,
          new Ray(refPoint, new Vec(0, 1))).y;
      l.shift(0, intersect - refPoint.y);
      if (position != BOTTOM_LEFT && position != BOTTOM_RIGHT) {
        l.shift(0, flip ? distance : -distance);
      }
    }
    if (side == SIDE_RIGHT) {
      boolean flip = false;
      if (mirrored) {
        if (first && position == LEFT || !first && position == BOTTOM) {
          flip = true;
        }
      } else {
        // Same rule as the left side: only LEFT and BOTTOM flip without mirroring.
        if (position == LEFT || position == BOTTOM) {
          flip = true;
        }
      }
      // x starts one gap plus half the label width right of the box, capped at the segment end's
      // x.
      double x = target.getX() + target.getWidth() + LABEL_GAP +
                 0.5d * r.getWidth();
      if (x > end.x) {
        x = end.x;
      }
      final double pos = flip ? Math.max(beg.y, end.y) + r.height :
                         Math.min(beg.y, end.y) - r.height;
      l.moveTo(x, pos);
      final Point refPoint = position == BOTTOM_LEFT ||
                             position == BOTTOM_RIGHT ? l.getCenter() :
                             closestPoint(LabelBox.getCorners(l), segment);

      final double intersect = Ray.intersect(segmentRay,
          new Ray(refPoint, new Vec(0, 1))).y;
      l.shift(0, intersect - refPoint.y);
      if (position != BOTTOM_LEFT && position != BOTTOM_RIGHT) {
        l.shift(0, flip ? distance : -distance);
      }
    }
    // Only for the middle segment: when the label ended up nearer the segment's far point than the
    // point at the box, it is re-placed at the segment midpoint.
    if (fromSourcePoint) {
      final Point center = l.getCenter();
      // the label ended up nearer to the far end of the segment
      if (Point.distanceBetween(center, beg) > Point.distanceBetween(center,
          end)) {
        // place it at the middle of the line segment instead
        int replacement = CENTER;
        // The replacement follows the bit values: TOP_LEFT, HEAD and TOP_RIGHT (1 to 4) become
        // HEAD, LEFT, RIGHT and BOTTOM (8 to 32) become RIGHT, larger values CENTER; LEFT (8) is
        // re-placed as RIGHT.
        if (position <= TOP_RIGHT) {
          replacement = HEAD;
        } else if (position <= BOTTOM) {
          replacement = RIGHT;
        }
        placeAtPoint(l, segment,
                     new Point((beg.x + end.x) / 2.0d, (beg.y + end.y) / 2.0d),
                     replacement);
      }
    }
    // Returns the anchor of the moved copy; placeBetween applies it with setCenter.
    return l.getAnchor();
  }

  /**
   * Returns the first point with the smallest line distance; null when the array is empty or no
   * distance compares below Double.MAX_VALUE.
   */
  private static Point closestPoint(final Point[] points,
      final LineSegment segment) {
    double min = Double.MAX_VALUE;
    Point res = null;
    for (int i = 0; i < points.length; i++) {
      final double dis = distanceToSegment(segment, points[i]);
      if (dis < min) {
        min = dis;
        res = points[i];
      }
    }
    return res;
  }

  /**
   * Measures the distance between the line through the segment and the
   * given point.
   * @param segment segment
   * @param p point
   * @return distance
   */
  private static double distanceToSegment(final LineSegment segment,
      final Point p) {
    final Point a = segment.getStart();
    final Point b = segment.getEnd();

    final double dx = b.x - a.x;
    final double dy = b.y - a.y;
    // relative to the segment start
    final double px = p.x - a.x;
    final double py = p.y - a.y;
    // Uses |p|² − (p·d)²/|d|², the squared length minus the squared projection; a = (0,0), b =
    // (4,0), p = (1,3) gives 10 − 16/16 = 9 and a distance of 3. Points past the ends are measured
    // to the extended line.
    final double t = px * dx + py * dy;
    double dot = px * px + py * py - (t * t) / (dx * dx + dy * dy);
    // Rounding can push the difference slightly below zero, where sqrt would return NaN.
    if (dot < 0) {
      dot = 0;
    }
    return Math.sqrt(dot);
  }

  /**
   * Encapsulates numeric position value.
   */
  public static class PositionValue {
    /**
     * Stored without validation; only createPosition checks it against the nine constants.
     */
    private final int value;

    public PositionValue(final int pos) {
      this.value = pos;
    }

    public int getPosition() {
      return value;
    }

    /**
     * Static accessor returning the same value as getPosition.
     */
    static int positionValue(final PositionValue pv) {
      return pv.value;
    }
  }
}
