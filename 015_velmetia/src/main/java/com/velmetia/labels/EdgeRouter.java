package com.velmetia.labels;

import com.velmetia.labeling.GeometryDistance;

import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Ray;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;

/**
 * Places labels along an edge for different edge styles. It is used to find the best label position
 * along an edge.
 * 
 */
public class EdgeRouter implements EdgeLabelPlacer
{

  /**
   * Only STYLE_CURVED adds candidates on both sides. STYLE_DIRECT uses a zero offset and puts the
   * label location on the point itself.
   */
  public final static byte STYLE_DIRECT = 0;

  public final static byte STYLE_CURVED = 1;

  public final static byte STYLE_ORTHOGONAL = 2;

  private static final double MARGIN = 5d;

  /**
   * EPSILON is the threshold for a degenerate path and the length of stretched segments in
   * getLabelCandidates. getLabelPlacement uses SMALL_OFFSET for the latter.
   */
  private static final double EPSILON = 0.0001d;

  private static final double SMALL_OFFSET = 0.000001d;

  private static final byte SIDE_0 = 0;

  private static final byte SIDE_1 = 1;

  private static final byte SIDE_2 = 2;

  private static final byte SIDE_3 = 3;

  /**
   * This is the distance kept between the label and the edge line, 5 pixels by default.
   */
  private double offset = MARGIN;

  private boolean mirrored = true;

  private boolean rotateLabel = true;

  private double labelAngle = 0d;

  private byte style;

  private final static Vec UNIT_X = new Vec(1, 0);

  public EdgeRouter(byte style)
  {
    this.style = style;
  }

  /**
   * Gets the edge style.
   * 
   * @return The edge style.
   */
  public byte getStyle()
  {
    return style;
  }

  /**
   * Gets the mirrored flag.
   * 
   * @return the mirrored flag, if true the label can be move to both sides of an edge.
   */
  public boolean isMirrored()
  {
    return mirrored;
  }

  /**
   * Sets the mirrored flag.
   * 
   * @param mirrored
   *          the mirrored flag, if true the label can be move to both sides of an edge.
   */
  public void setMirrored(boolean mirrored)
  {
    this.mirrored = mirrored;
  }

  /**
   * Gets the offset distance.
   * 
   * @return The amount of pixels if the label is moved away from the edge.
   */
  public double getOffset()
  {
    return this.offset;
  }

  /**
   * Sets the offset distance.
   * 
   * @param offset
   *          The new amount.
   */
  public void setOffset(double offset)
  {
    this.offset = offset;
  }

  /**
   * Gets the rotate label ability.
   * 
   * @return If true the label can be rotated to be parallel to the edge, otherwise the rotation is
   *         set by 'setLabelAngle()'.
   */
  public boolean isRotateLabel()
  {
    return rotateLabel;
  }

  /**
   * Sets the rotate label ability.
   * 
   * @param rotateLabel
   *          If true the label can be rotated to be parallel to the edge, otherwise the rotation is
   *          set by 'setLabelAngle()'.
   */
  public void setRotateLabel(boolean rotateLabel)
  {
    this.rotateLabel = rotateLabel;
  }

  /**
   * Gets the label angle which is used if 'setRotateLabel(false)' is called.
   * 
   * @return The label angle.
   */
  public double getLabelAngle()
  {
    return labelAngle;
  }

  /**
   * Sets the label angle which is used if 'setRotateLabel(false)' is called.
   * 
   * @param angle
   *          The new label angle.
   */
  public void setLabelAngle(double angle)
  {
    this.labelAngle = angle;
  }

  @Override
  public Object getDefaultPosition()
  {
    // The defaults are the first segment, position 0 and the normal side.
    return new LabelParams(0, 0d, false);
  }

  @Override
  public LabelBox getLabelPlacement(Size2 labelSize, EdgeLayout edgeLayout, NodeBox source,
      NodeBox target, Object hint)
  {
    // A null hint falls back to the defaults. Any other type than LabelParams throws
    // ClassCastException.
    LabelParams param = hint != null ? (LabelParams) hint : (LabelParams) getDefaultPosition();
    int index = param.getIndex();
    double position = param.getPosition();
    boolean reversed = param.isReversed();

    LabelBox labelBounds = new LabelBox(new Point(0, 0), labelSize);
    labelBounds.setAngle(labelAngle);

    // create the path
    Path path = OrthogonalRouter.buildPathWithMargin(edgeLayout, source, target, 0);

    // A path with fewer than two points, or two points closer than EPSILON, has no usable
    // direction. The label is then placed at a single point.
    if (path.length() < 2
        || (path.length() == 2 && Point.distanceBetween(path.getFirstPoint(), path.getLastPoint()) < EPSILON))
    {
      // point position
      if (path.length() < 2)
      {
        // no path, take the source node as label position
        Rectangle2 rect = labelBounds.getBoundingBox();
        labelBounds.setLocation(source.getX() + rect.width * 0.5, source.getY() + rect.height * 0.5);
      }
      else
      {
        // take the first path point as label position
        Point p = path.getFirstPoint();
        labelBounds.setLocation(p.x, p.y);
      }
    }
    else
    {
      if (index < 0)
      {
        // A negative index counts from the end, so -1 is the last segment (length-2). It is
        // clamped at 0 when it reaches before the first segment. A non-negative index is clamped
        // to the last segment index.
        index = Math.max(0, (path.length() - 1) + index);
      }
      else
      {
        index = Math.min(path.length() - 2, index);
      }

      // derive orientation of segment which contains 'index' point
      LineSegment seg = path.getSegment(index);
      if (seg == null)
      {
        Rectangle2 rect = labelBounds.getBoundingBox();
        labelBounds.setLocation(source.getX() + rect.width * 0.5, source.getY() + rect.height * 0.5);
        return labelBounds;
      }
      Point pStart = seg.getStart();
      Point pEnd = seg.getEnd();

      // If the segment has zero length, we create a segment
      // which is parallel to the center line between two endpoint nodes.
      if (seg.getLength() == 0)
      {
        // The direction is the vector from the target center to the source center, including the
        // endpoint offsets. It gives a zero-length segment a direction, so that normals and line
        // distances stay defined.
        double directionX = (source.getX() + source.getWidth() * 0.5 + edgeLayout.getSourceOffset().x)
            - (target.getX() + target.getWidth() * 0.5 + edgeLayout.getTargetOffset().x);

        double directionY = (source.getY() + source.getHeight() * 0.5 + edgeLayout.getSourceOffset().y)
            - (target.getY() + target.getHeight() * 0.5 + edgeLayout.getTargetOffset().y);

        if (directionX == 0d && directionY == 0d)
        {
          // If both centers coincide, the +x axis is used as the fallback direction.
          pEnd = new Point(pStart.x + SMALL_OFFSET, pStart.y);
        }
        else
        {
          // scale the direction to a very small value (SMALL_OFFSET)
          double lengthCenter = Math.sqrt(directionX * directionX + directionY * directionY);

          pEnd = new Point(pStart.x + directionX * SMALL_OFFSET / lengthCenter, pStart.y
              + directionY * SMALL_OFFSET / lengthCenter);
        }
        seg = new LineSegment(pStart, pEnd);
      }

      // adjust label angle
      if (rotateLabel)
      {
        // the rotated label can be parallel to the segment
        labelBounds.setAngle(normalizeAngle(Vec.angle(seg.getDirection(), UNIT_X) - labelAngle));
      }

      double offset = 0d;
      if (style != STYLE_DIRECT)
      {
        // A reversed hint selects the negative offset, which is the flipped side of the edge.
        offset = reversed ? -this.offset : this.offset;
      }

      // offset label to the start point of the segment
      LabelBox labelStart = new LabelBox(labelBounds);
      // A first segment that starts within MARGIN of the source box is placed beside that box
      // instead of at the raw point. The same applies at the target end below.
      if (index == 0 && isNearBox(source, pStart, MARGIN))
      {
        placeNearBoxFlipped(labelStart, seg, source, offset);
      }
      else
      {
        placeAtPoint(labelStart, seg, pStart, offset);
      }
      // offset label to the end point of the segment
      LabelBox labelEnd = new LabelBox(labelBounds);
      if (index >= path.length() - 2 && isNearBox(target, pEnd, MARGIN))
      {
        placeNearBox(labelEnd, seg, target, offset);
      }
      else
      {
        placeAtPoint(labelEnd, seg, pEnd, offset);
      }
      // compute location of label at position inside the segment
      Point location = new Point((1 - position) * labelStart.getCenterX() + position * labelEnd.getCenterX(),
          (1 - position) * labelStart.getCenterY() + position * labelEnd.getCenterY());
      labelBounds.setCenter(location);
    }

    return labelBounds;
  }

  @Override
  public EdgeList2 getLabelCandidates(Bond bond, EdgeLayout edgeLayout, NodeBox source, NodeBox target)
  {
    EdgeList2 list = new EdgeList2();

    // compute all visible places for the label
    Path path = OrthogonalRouter.buildPathWithMargin(edgeLayout, source, target, 0);
    Point[] points = path.getPoints();

    if (points.length < 2 || (points.length == 2 && Point.distance(points[0], points[1]) < EPSILON))
    {
      // point position
      LabelBox boundsNormal = new LabelBox(bond.getLabelBounds());
      if (points.length < 2)
      {
        boundsNormal.setLocation(
            source.getX() + boundsNormal.getWidth() * 0.5, source.getY() + boundsNormal.getHeight() * 0.5);
      }
      else
      {
        boundsNormal.setLocation(points[0].x, points[0].y);
      }
      list.add(new BondLine(boundsNormal, getDefaultPosition(), bond, false));
    }
    else
    {
      // add possible positions along the path points
      for (int i = 0; i < (points.length - 1); i++)
      {
        // If two consecutive points are equal we create a dummy segment for further processing.
        // This segment is parallel to the center line between two endpoint nodes.
        Point pStart = points[i];
        Point pEnd = points[i + 1];
        LineSegment seg = null;

        // Coincident points are stretched to length EPSILON before the LineSegment is built. Later
        // steps divide by the segment length.
        if (pStart.equals(pEnd))
        {
          double directionX = (source.getX() + source.getWidth() * 0.5 + edgeLayout.getSourceOffset().x)
              - (target.getX() + target.getWidth() * 0.5 + edgeLayout.getTargetOffset().x);

          double directionY = (source.getY() + source.getHeight() * 0.5 + edgeLayout.getSourceOffset().y)
              - (target.getY() + target.getHeight() * 0.5 + edgeLayout.getTargetOffset().y);

          if (directionX == 0d && directionY == 0d)
          {
            pEnd = new Point(pStart.x + EPSILON, pStart.y);
          }
          else
          {
            // scale the direction to a very small value (EPSILON)
            double lengthCenter = Math.sqrt(directionX * directionX + directionY * directionY);

            pEnd = new Point(pStart.x + EPSILON * directionX / lengthCenter, pStart.y
                + EPSILON * directionY / lengthCenter);
          }
        }

        // now create a segment that has a valid length
        seg = new LineSegment(pStart, pEnd);
        double angle = labelAngle;

        if (rotateLabel)
        {
          // the rotated label can be parallel to the actual line segment
          angle = normalizeAngle(Vec.angle(seg.getDirection(), UNIT_X) - labelAngle);
        }
        // Segments in the second half of the path get an index counted back from the end. With 5
        // points (4 segments), (5-2)/2=1, so i=0,1 stay 0,1, while i=2 becomes -2 and i=3 becomes
        // -1. getLabelPlacement maps -2 back to (5-1)-2=2.
        int ndx = i > ((points.length - 2) / 2) ? (i + 1) - points.length : i;

        double offset = 0d;
        if (style != STYLE_DIRECT)
        {
          offset = this.offset;
        }

        // the positive offset will be moved to a normal position outside the edge
        LabelBox boundsNormal = new LabelBox(bond.getLabelBounds());
        boundsNormal.setAngle(angle);
        if (i == 0 && isNearBox(source, pStart, MARGIN))
        {
          placeNearBoxFlipped(boundsNormal, seg, source, offset);
        }
        else
        {
          placeAtPoint(boundsNormal, seg, pStart, offset);
        }
        // Position 0 marks the segment start and position 1 the end. These candidates lie on the
        // normal side of the edge.
        list.add(new BondLine(boundsNormal, new LabelParams(ndx, 0d, false), bond));

        LabelBox boundsNormalEnd = new LabelBox(bond.getLabelBounds());
        boundsNormalEnd.setAngle(angle);
        if (i == points.length - 2 && isNearBox(target, pEnd, MARGIN))
        {
          placeNearBox(boundsNormalEnd, seg, target, offset);
        }
        else
        {
          placeAtPoint(boundsNormalEnd, seg, pEnd, offset);
        }
        list.add(new BondLine(boundsNormalEnd, new LabelParams(ndx, 1d, false), bond));

        // place some bounds in the middle of these points outside the edge (if possible)
        addRouteLabels(list, bond, boundsNormal, boundsNormalEnd, seg, i, false);

        // if this edge is curved, repeat everything on the lower side of the edge with a
        // negative offset
        if (style == STYLE_CURVED)
        {
          LabelBox boundsCurved = new LabelBox(bond.getLabelBounds());
          boundsCurved.setAngle(angle);

          if (i == 0 && isNearBox(source, pStart, MARGIN))
          {
            placeNearBoxFlipped(boundsCurved, seg, source, -this.offset);
          }
          else
          {
            placeAtPoint(boundsCurved, seg, pStart, -this.offset);
          }
          list.add(new BondLine(boundsCurved, new LabelParams(ndx, 0d, true), bond));

          LabelBox boundsCurvedEnd = new LabelBox(bond.getLabelBounds());
          boundsCurvedEnd.setAngle(angle);

          if (i == (points.length - 2) && isNearBox(target, pEnd, MARGIN))
          {
            placeNearBox(boundsCurvedEnd, seg, target, -this.offset);
          }
          else
          {
            placeAtPoint(boundsCurvedEnd, seg, pEnd, -this.offset);
          }
          list.add(new BondLine(boundsCurvedEnd, new LabelParams(ndx, 1d, true), bond));

          // place some bounds between these points
          addRouteLabels(list, bond, boundsCurved, boundsCurvedEnd, seg, ndx, true);
        }
      }
    }

    return list;
  }

  /**
   * This method places some bounds along the edge, if the space is available for all of them.
   * 
   * @param list
   *          The list of labels (available routes).
   * @param bond
   *          The bond containing the label.
   * @param endA
   *          The bounds on side A of the edge points.
   * @param endB
   *          The bounds on side B of the edge points.
   * @param seg
   *          The graph edge segment (both endpoints at side A or side B).
   * @param segmentNdx
   *          The index of the edge default segment.
   * @param lowerSide
   *          Tells, if this edge part is on the lower side are the edge.
   */
  private void addRouteLabels(EdgeList2 list, Bond bond, LabelBox endA, LabelBox endB, LineSegment seg,
      int segmentNdx, boolean lowerSide)
  {
    // find the distance between corresponding points of a label that are
    // parallel to the edge segment

    // temp segment
    LineSegment s;

    // get closest points in A and B
    Point[] ptsA = LabelBox.getCorners(endA);
    // This is the corner of the start label that lies closest to the segment line. The same corner
    // index is used on the end label, so both labels must have the same size and angle.
    int ndx = nearestPointIndex(ptsA, seg);

    // get edges around corner which is closest to the segment
    LineSegment ptsARight = new LineSegment(ptsA[ndx], ptsA[ndx > 0 ? ndx - 1 : 3]);
    LineSegment ptsALeft = new LineSegment(ptsA[ndx], ptsA[ndx < 3 ? ndx + 1 : 0]);

    // get corresponding corner in B
    Point ptsBPiv = LabelBox.getCorners(endB)[ndx];

    // get total distance along the right edge
    Vec vA = ptsARight.getDirection();
    Ray lRefA = new Ray(ptsA[ndx], vA);
    Ray lRefB = new Ray(ptsBPiv, vA);
    Ray l = new Ray(ptsA[ndx], Vec.normal(vA));
    // Both lines l intersect the lines through the A corner and the matching B corner. The
    // distance is therefore the separation of the two labels measured perpendicular to the corner
    // edge vA.
    double distTotalRight1 = Point.distance(Ray.intersect(lRefA, l), Ray.intersect(lRefB, l));

    // get total distance along the left edge
    Vec vB = ptsALeft.getDirection();
    lRefA = new Ray(ptsA[ndx], vB);
    lRefB = new Ray(ptsBPiv, vB);
    l = new Ray(ptsA[ndx], Vec.normal(vB));
    double distTotalRight2 = Point.distance(Ray.intersect(lRefA, l), Ray.intersect(lRefB, l));

    // get amount of boxes that we can put parallel to one segment
    int boxCountRight1 = (int) Math.floor((distTotalRight1 - ptsALeft.getLength()) / ptsALeft.getLength());
    int boxCountRight2 = (int) Math.floor((distTotalRight2 - ptsARight.getLength()) / ptsARight.getLength());
    boolean right1 = boxCountRight1 >= boxCountRight2;

    // get amount of free space
    double distTotal = right1 ? distTotalRight1 : distTotalRight2;
    // get amount of boxes that we can put parallel to one segment
    s = right1 ? ptsALeft : ptsARight;
    LineSegment sDirect = right1 ? ptsARight : ptsALeft;
    int boxCount = right1 ? boxCountRight1 : boxCountRight2;

    // margin between boxes (not touching)
    double margin = (distTotal - (boxCount + 1) * s.getLength()) / (boxCount + 1);

    // prepare the step vector along the edge segment
    Vec v = seg.getDirection();
    Vec vBottom = v;
    vBottom.normalize();
    v = s.getDirection();
    v.normalize();
    v.scale(margin + s.getLength());

    // center of the first label
    Point posStart = endA.getCenter();
    // line through the first label center along the edge segment
    Ray lStart = new Ray(endA.getCenter(), seg.getDirection());
    // center shifted by one box and margin
    Point posEnd = Vec.add(posStart, v);
    Ray lEnd = new Ray(posEnd, sDirect.getDirection());
    // the next label center on the line along the edge segment
    Point posStartNew = Ray.intersect(lEnd, lStart);
    if (posStartNew == null)
    {
      posStartNew = posEnd;
    }
    // vBottom becomes the step between consecutive label centers along the segment. Its length is
    // the projected distance just computed.
    vBottom.scale(Point.distance(endA.getCenter(), posStartNew));

    Point from = null;
    Point to = null;
    LabelBox child = null;
    double distEndB = Point.distance(endA.getCenter(), endB.getCenter());

    // create the bounds in the middle of the edge normal
    from = endA.getCenter();

    for (int i = 0; i < boxCount; i++)
    {
      // clone parent
      child = new LabelBox(endA);

      // place new point
      to = Vec.add(from, vBottom);
      // posFactor is the fraction of the way from the start center to the end center. It matches
      // the linear interpolation that getLabelPlacement applies to the stored position.
      double posFactor = Point.distance(endA.getCenter(), to) / distEndB;
      child.setCenter(to);
      list.add(new BondLine(child, new LabelParams(segmentNdx, posFactor, lowerSide), bond));
      from = to;
    }
  }

  private static boolean isNearBox(NodeBox source, Point position, double distance)
  {
    return ((source.getX() - distance) < position.x
        && (source.getX() + source.getWidth() + distance) > position.x
        && (source.getY() - distance) < position.y && (source.getY() + source.getHeight() + distance) > position.y);
  }

  @Override
  public Object createModelParameter(LabelBox bounds, EdgeLayout edgeLayout, NodeBox source, NodeBox target)
  {
    // LabelBox containing NaN are rejected before any candidates are computed from them.
    if (OrthogonalRouter.hasNaN(bounds))
    {
      throw new IllegalArgumentException(new StringBuffer().append("Invalid label bounds: ")
          .append(bounds).toString());
    }

    final EdgeBindingImpl tmpEdge = new EdgeBindingImpl();
    // A temporary binding carries the given bounds, so that the candidates have the same size as
    // the label.
    tmpEdge.setLabelBounds(bounds);
    // compute all visible places for the label
    EdgeList2 list = getLabelCandidates(tmpEdge, edgeLayout, source, target);

    if (list.isEmpty())
    {
      return getDefaultPosition();
    }

    // compute best of the visible places
    BondLine best = LabelUtil.selectBest(list, bounds);
    // The params of the chosen candidate are returned, or the defaults when there is no candidate.
    return best != null ? best.getParameter() : getDefaultPosition();
  }

  private static double normalizeAngle(double angle)
  {
    if (angle < 0)
    {
      angle += Math.PI * 2;
    }
    // The result lies in [0, 2π]. A negative input gets 2π added only once, so -π/2 becomes 3π/2.
    while (angle > Math.PI * 2)
    {
      angle -= Math.PI * 2;
    }
    return angle;
  }

  private static byte getSide(LineSegment seg)
  {
    // v1 is the line direction ( 0 <= totalAngle <= 6.28 radians)
    // v2 is unitX parallel vector
    double totalAngle = Vec.angle(seg.getDirection(), UNIT_X);

    // The quadrants are centred on the axes. [π/4,3π/4) gives SIDE_0, [3π/4,5π/4) gives SIDE_2 and
    // [5π/4,7π/4) gives SIDE_1. Everything around 0 and 2π gives SIDE_3.
    if (totalAngle >= Math.PI * 0.25 && totalAngle < Math.PI * 0.75)
    {
      return SIDE_0;
    }
    else if (totalAngle >= Math.PI * 0.75 && totalAngle < Math.PI * 1.25)
    {
      return SIDE_2;
    }
    else if (totalAngle >= Math.PI * 1.25 && totalAngle < Math.PI * 1.75)
    {
      return SIDE_1;
    }
    return SIDE_3;
  }

  private static byte getDetailedSide(LineSegment seg)
  {
    // v1 is the line direction ( 0 <= totalAngle <= 6.28 radians)
    // v2 is unitX parallel vector
    double totalAngle = Vec.angle(seg.getDirection(), UNIT_X);

    // Each quadrant of getSide is split at its middle, and the result is a neighbouring side. For
    // example, an angle of 0.4π gives SIDE_3 where getSide gives SIDE_0.
    if (totalAngle >= Math.PI * 0.25 && totalAngle < Math.PI * 0.75)
    {
      if (totalAngle <= Math.PI * 0.5)
      {
        return SIDE_3;
      }
      return SIDE_2;
    }
    else if (totalAngle >= Math.PI * 0.75 && totalAngle < Math.PI * 1.25)
    {
      if (totalAngle <= Math.PI)
      {
        return SIDE_0;
      }
      return SIDE_1;
    }
    else if (totalAngle >= Math.PI * 1.25 && totalAngle < Math.PI * 1.75)
    {
      if (totalAngle <= Math.PI * 1.5)
      {
        return SIDE_2;
      }
      return SIDE_3;
    }
    if (totalAngle <= Math.PI)
    {
      return SIDE_0;
    }
    return SIDE_1;
  }

  /**
   * Places this label in direction at 'dist'.
   * 
   * @param dist
   *          Signed pixel amount for label position (positive or negative).
   */
  private void placeAtPoint(LabelBox labelBounds, LineSegment seg, Point pt, double dist)
  {
    // Use simple case for direct style.
    if (STYLE_DIRECT == getStyle())
    {
      labelBounds.setLocation(pt.x, pt.y);
      return;
    }

    Vec v = Vec.normal(seg.getDirection());
    if (mirrored)
    {
      // labels can be flipped: use the flipped vector for negative distances
      if (isNegativeAngle(dist))
      {
        // 180 degree flipped direction vector
        v = new Vec(-v.getX(), -v.getY());
      }
    }
    else
    {
      double currentAngle = Vec.angle(UNIT_X, v);
      // adjust if the angle is exactly 2 * PI
      if (currentAngle == Math.PI * 2)
      {
        currentAngle = 0;
      }
      // flip the vector depending on its angle and the sign of the distance
      if (currentAngle >= Math.PI && isNegativeAngle(dist) || currentAngle < Math.PI
          && isPositiveAngle(dist))
      {
        v = new Vec(-v.getX(), -v.getY());
      }
    }

    // The direction is fixed here, its length is set to the label distance
    // plus the width and the height of the label.
    v.scale(Math.abs(dist) + labelBounds.getWidth() + labelBounds.getHeight());

    // move the label away from the point
    Point posA = Vec.add(pt, v);
    labelBounds.setLocation(posA.x, posA.y);

    Point[] corners = LabelBox.getCorners(labelBounds);
    // for all corners find the minimal distance to the parallel line

    double min = Double.MAX_VALUE;
    double tmp;
    for (int i = 0; i < corners.length; i++)
    {
      tmp = distanceToLine(seg, corners[i]);
      min = Math.min(min, tmp);
    }

    // for the vector found, the negative length vector is used to get the position
    Vec vDiff = new Vec(-v.getX(), -v.getY());
    // move the label back so that its nearest corner keeps the distance 'dist' to the line
    vDiff.normalize();
    // This pulls back by the nearest corner's excess distance, so that this corner sits exactly
    // |dist| from the line. Example: dist 5 with the nearest corner at 30 moves the label 25 back
    // toward the line.
    vDiff.scale(min - Math.abs(dist));

    Point posB = Vec.add(posA, vDiff);
    labelBounds.setLocation(posB.x, posB.y);
  }

  /**
   * Places this label near the target of the segment in a minimum side distance of 'MARGIN' (not perfectly
   * accurate).
   * 
   * @param box
   *          The box to compute label location near.
   * @param dist
   *          Signed pixel amount for label position (positive or negative).
   */
  private void placeNearBox(LabelBox labelBounds, LineSegment seg, NodeBox box, double dist)
  {
    // The segment is swapped so that the point at the target box comes first, and reversed is
    // false. placeNearBoxFlipped keeps the source point first and passes true.
    placeLabelAtSide(labelBounds, seg.getEnd(), seg.getStart(), box, false, dist);
  }

  /**
   * Places this label near the source of the segment in a minimum side distance of 'MARGIN' (not perfectly
   * accurate).
   *
   * @param box
   *          The box to compute label location near.
   * @param dist
   *          Signed pixel amount for label position (positive or negative).
   */
  private void placeNearBoxFlipped(LabelBox labelBounds, LineSegment seg, NodeBox box, double dist)
  {
    placeLabelAtSide(labelBounds, seg.getStart(), seg.getEnd(), box, true, dist);
  }

  /**
   * Places the label beside the box on the side given by the segment direction.
   */
  private void placeLabelAtSide(LabelBox labelBounds, Point pt, Point otherPt, NodeBox box, boolean reversed, double dist)
  {
    Rectangle2 nodeBounds = new Rectangle2(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    LineSegment seg = new LineSegment(pt, otherPt);

    byte side = getSide(seg);

    Point pos = computeSidePosition(side, seg, labelBounds, box, reversed, dist);

    labelBounds.setCenter(pos);

    double distanceFromBox = GeometryDistance.rectToShapeDistance(nodeBounds, labelBounds);

    Rectangle2 newRect = labelBounds.getBoundingBox();

    // if the label is too near to or too far from the box and the other point lies beside the box,
    // try the detailed side and keep the first position if the new one is not better
    if ((distanceFromBox < 2.5 || distanceFromBox > 6.0)
        && (((side == SIDE_0 || side == SIDE_1)
            && (otherPt.x < (nodeBounds.getX() - MARGIN - newRect.width * 0.5) || otherPt.x > (nodeBounds
                .getX()
                + nodeBounds
                    .getWidth() + MARGIN
                + newRect.width * 0.5))) ||
        ((side == SIDE_2 || side == SIDE_3)
            && (otherPt.y < (nodeBounds.getY() - MARGIN - newRect.height * 0.5) || otherPt.y > (nodeBounds
                .getY()
                + nodeBounds
                    .getHeight() + MARGIN
                + newRect.height * 0.5)))))
    {
      byte detailledSide = getDetailedSide(seg);
      Point detailedPos = computeSidePosition(detailledSide, seg, labelBounds, box, reversed, dist);
      labelBounds.setCenter(detailedPos);
      double distanceFromBox2 = GeometryDistance.rectToShapeDistance(nodeBounds, labelBounds);
      // The first position is kept if the detailed one comes closer than 2.5, or if it is farther
      // while the first was already at least 2.5 away.
      if (distanceFromBox2 < 2.5 || (distanceFromBox2 > distanceFromBox && distanceFromBox > 2.5))
      {
        labelBounds.setCenter(pos);
      }
    }

  }

  /**
   * Computes the label center for the given side of the box.
   */
  private Point computeSidePosition(byte side, LineSegment seg, LabelBox refBounds, NodeBox box, boolean reversed,
      double dist)
  {
    // In direct style the label location, not the nearest corner, is aligned to the line, and no
    // offset away from the line is added.
    final boolean NO_ADDITIONAL_OFFSET = STYLE_DIRECT == getStyle();

    LabelBox labelBounds = new LabelBox(refBounds);

    Point ptSeg0 = seg.getStart();
    Point ptSeg1 = seg.getEnd();
    Ray line = seg.toLine();
    // unitX from 0 to 2PI
    double totalAngle = Vec.angle(seg.getDirection(), UNIT_X);
    Rectangle2 tmpRect = labelBounds.getBoundingBox();

    if (side == SIDE_0)
    {
      boolean vectorPointsRight;
      if (mirrored)
      {
        vectorPointsRight = (reversed && isNegativeAngle(dist)) || (!reversed && isPositiveAngle(dist));
      }
      else
      {
        vectorPointsRight = (isPositiveAngle(dist) && totalAngle <= Math.PI / 2.0)
            || (isNegativeAngle(dist) && totalAngle > Math.PI / 2.0);
      }
      // For SIDE_0 the label center is placed MARGIN plus half the label height above the box, but
      // never above the other segment point. SIDE_1 mirrors this below the box.
      double top = box.getY() - MARGIN - tmpRect.getHeight() * 0.5;
      if (top < ptSeg1.y)
      {
        top = ptSeg1.y;
      }
      // The label starts one full width outside the x range of the segment, on the side given by
      // vectorPointsRight. The horizontal slide below then brings its nearest corner onto the
      // segment line.
      double nearX = vectorPointsRight ? Math.min(ptSeg0.x, ptSeg1.x) - tmpRect.width
          : Math.max(ptSeg0.x, ptSeg1.x) + tmpRect.width;
      labelBounds.setLocation(nearX, top);
      Point ptL1 = NO_ADDITIONAL_OFFSET ? labelBounds.getLocation()
          : nearestPoint(LabelBox.getCorners(labelBounds), seg);
      // now align label with segment: compute parallel label (same slope)
      Ray linePar = new Ray(ptL1, new Vec(1, 0));
      // determine the new line point (hit of parallel line with actual line)
      Point posDrag = Ray.intersect(line, linePar);
      // move bounds to the new location, use the delta values from labelMoved position
      labelBounds.translate(posDrag.x - ptL1.x, 0d);

      if (!NO_ADDITIONAL_OFFSET)
      {
        // finally move to side + distance to the side
        double dx = scaleDistance(seg, new Vec(1, 0), Math.abs(dist));
        if (vectorPointsRight)
        {
          dx = -dx;
        }
        labelBounds.translate(dx, 0d);
      }
    }
    if (side == SIDE_1)
    {
      boolean vectorPointsRight;
      if (mirrored)
      {
        vectorPointsRight = (reversed && isPositiveAngle(dist)) || (!reversed && isNegativeAngle(dist));
      }
      else
      {
        vectorPointsRight = (isPositiveAngle(dist) && totalAngle <= Math.PI / 2 * 3.0)
            || (isNegativeAngle(dist) && totalAngle > Math.PI / 2 * 3.0);
      }
      double bottom = box.getY() + box.getHeight() + MARGIN + tmpRect.getHeight() * 0.5;
      if (bottom > ptSeg1.y)
      {
        bottom = ptSeg1.y;
      }
      double nearX = vectorPointsRight ? Math.min(ptSeg0.x, ptSeg1.x) - tmpRect.width
          : Math.max(ptSeg0.x, ptSeg1.x) + tmpRect.width;
      labelBounds.setLocation(nearX, bottom);
      Point ptL1 = NO_ADDITIONAL_OFFSET ? labelBounds.getLocation()
          : nearestPoint(LabelBox.getCorners(labelBounds), seg);
      // now align label with segment: compute parallel label (same slope)
      Ray linePar = new Ray(ptL1, new Vec(1, 0));
      // determine the new line point (hit of parallel line with actual line)
      Point posDrag = Ray.intersect(line, linePar);

      // move bounds to the new location, use the delta values from labelMoved position
      labelBounds.translate(posDrag.x - ptL1.x, 0d);

      if (!NO_ADDITIONAL_OFFSET)
      {
        // finally move to side + distance to the side
        double dx = scaleDistance(seg, new Vec(1, 0), Math.abs(dist));
        if (!vectorPointsRight)
        {
          dx = -dx;
        }
        labelBounds.translate(dx, 0d);
      }
    }

    if (side == SIDE_2)
    {
      boolean vectorPointsDown;
      if (mirrored)
      {
        vectorPointsDown = (reversed && isNegativeAngle(dist)) || (!reversed && isPositiveAngle(dist));
      }
      else
      {
        vectorPointsDown = isNegativeAngle(dist);
      }
      // SIDE_2 and SIDE_3 mirror SIDE_0 and SIDE_1 with the axes swapped. They place the label
      // beside the box and slide it vertically.
      double leftX = box.getX() - MARGIN - tmpRect.getWidth() * 0.5;
      if (leftX < ptSeg1.x)
      {
        leftX = ptSeg1.x;
      }
      double nearY = vectorPointsDown ? Math.max(ptSeg0.y, ptSeg1.y) + tmpRect.height
          : Math.min(ptSeg0.y, ptSeg1.y) - tmpRect.height;
      labelBounds.setLocation(leftX, nearY);
      Point ptL1 = NO_ADDITIONAL_OFFSET ? labelBounds.getLocation()
          : nearestPoint(LabelBox.getCorners(labelBounds), seg);
      // now align label with segment: compute parallel label (same slope)
      Ray linePar = new Ray(ptL1, new Vec(0, 1));
      // determine the new line point (hit of parallel line with actual line)
      Point posDrag = Ray.intersect(line, linePar);

      // move bounds to the new location, use the delta values from labelMoved position
      labelBounds.translate(0d, posDrag.y - ptL1.y);

      if (!NO_ADDITIONAL_OFFSET)
      {
        // finally move to side + distance to the side
        double dy = scaleDistance(seg, new Vec(0, 1), Math.abs(dist));
        if (vectorPointsDown)
        {
          dy = -dy;
        }
        labelBounds.translate(0d, dy);
      }
    }

    if (side == SIDE_3)
    {
      boolean vectorPointsDown;
      if (mirrored)
      {
        vectorPointsDown = (reversed && isPositiveAngle(dist)) || (!reversed && isNegativeAngle(dist));
      }
      else
      {
        vectorPointsDown = isNegativeAngle(dist);
      }
      double rightX = box.getX() + box.getWidth() + MARGIN + tmpRect.getWidth() * 0.5;
      if (rightX > ptSeg1.x)
      {
        rightX = ptSeg1.x;
      }

      double nearY = vectorPointsDown ? Math.max(ptSeg0.y, ptSeg1.y) + tmpRect.height
          : Math.min(ptSeg0.y, ptSeg1.y) - tmpRect.height;
      labelBounds.setLocation(rightX, nearY);
      Point ptL1 = NO_ADDITIONAL_OFFSET ? labelBounds.getLocation()
          : nearestPoint(LabelBox.getCorners(labelBounds), seg);
      // now align label with segment: compute parallel label (same slope)
      Ray linePar = new Ray(ptL1, new Vec(0, 1));

      // determine the new line point (hit of parallel line with actual line)
      Point posDrag = Ray.intersect(line, linePar);

      // move bounds to the new location, use the delta values from labelMoved position
      labelBounds.translate(0d, posDrag.y - ptL1.y);

      if (!NO_ADDITIONAL_OFFSET)
      {
        // finally move to side + distance to the side
        double dy = scaleDistance(seg, new Vec(0, 1), Math.abs(dist));
        if (!vectorPointsDown)
        {
          dy = -dy;
        }
        labelBounds.translate(0d, dy);
      }
    }

    /*
     * If the label is nearer to the end point than to the start point of the segment,
     * reposition it at the middle of the segment.
     */
    if (Point.distance(labelBounds.getLocation(), ptSeg0) > Point.distance(labelBounds.getLocation(), ptSeg1))
    {
      Point tmp = new Point((ptSeg0.x + ptSeg1.x) / 2.0, (ptSeg0.y + ptSeg1.y) / 2.0);
      if (reversed)
      {
        placeAtPoint(labelBounds, seg, tmp, dist);
      }
      else
      {
        placeAtPoint(labelBounds, new LineSegment(seg.getEnd(), seg.getStart()), tmp, dist);
      }
    }

    return labelBounds.getCenter();
  }

  private static boolean isPositiveAngle(double angle)
  {
    // Zero counts as positive only when it is +0.0, and isNegativeAngle counts -0.0 as negative.
    // So a zero offset still picks a side by its sign bit. For example, -this.offset with offset 0
    // yields -0.0 and selects the flipped side, while the plain 0d used for STYLE_DIRECT selects
    // the normal side.
    return angle > 0 || (angle == 0 && Double.doubleToLongBits(angle) == 0);
  }

  private static boolean isNegativeAngle(double angle)
  {
    return angle < 0 || (angle == 0 && Double.doubleToLongBits(angle) < 0);
  }

  private static double scaleDistance(LineSegment seg, Vec vRef, double dist)
  {
    double angle = Vec.angle(seg.getDirection(), vRef);
    if (angle == Math.PI / 2)
    {
      return dist;
    }
    if (angle > Math.PI / 2)
    {
      angle = Math.PI - angle;
    }
    // This converts the perpendicular distance into a distance along vRef. Example: a segment at
    // 30° to vRef with dist 5 gives 5/0.5 = 10.
    return dist / Math.sin(angle);
  }

  private static Point nearestPoint(Point[] pts, LineSegment seg)
  {
    return pts[nearestPointIndex(pts, seg)];
  }

  private static int nearestPointIndex(Point[] pts, LineSegment seg)
  {
    double distMin = Double.MAX_VALUE;
    // -1 is returned when no distance is below Double.MAX_VALUE, for example for an empty array.
    int ndx = -1;
    double dist;

    for (int i = 0; i < pts.length; i++)
    {
      dist = distanceToLine(seg, pts[i]);
      if (dist < distMin)
      {
        ndx = i;
        distMin = dist;
      }
    }
    return ndx;
  }

  private static double distanceToLine(LineSegment seg, Point pt)
  {
    Point pt0 = seg.getStart();
    Point pt1 = seg.getEnd();

    double dx = pt1.x - pt0.x;
    double dy = pt1.y - pt0.y;

    double ux = pt.x - pt0.x;
    double uy = pt.y - pt0.y;

    double num = ux * dx + uy * dy;
    double dd = dx * dx + dy * dy;
    // This is the squared perpendicular distance to the infinite line through the segment, |u|² -
    // (u·d)²/|d|², clamped at 0 against rounding. Example: segment (0,0)-(2,0) and point (1,3)
    // give u=(1,3), num=2, dd=4, res=10-1=9, so the distance is 3. A zero-length segment makes dd
    // zero, which is why callers stretch degenerate segments first.
    double res = (ux * ux + uy * uy) - (num * num) / dd;
    if (res < 0)
    {
      res = 0;
    }
    return Math.sqrt(res);
  }

  public static class LabelParams
  {
    private final int index;

    private final double position;

    private final boolean reversed;

    /**
     * Creates a new default Label.
     *
     * @param index
     *          The Index.
     * @param position
     *          The position part (0..1).
     * @param reversed
     *          Tells, if the normal is located on default side or the reversed side, if the MIRRORING flag is set.
     */
    public LabelParams(int index, double position, boolean reversed)
    {
      this.index = index;
      this.position = position;
      this.reversed = reversed;
    }

    /**
     * Returns the normal edge index where the label is put.
     * 
     * @return The index.
     */
    public int getIndex()
    {
      return index;
    }

    /**
     * Returns the position value that defines the interpolated position between the normal label locations on the
     * current normal line with the index above which is linked to this position.
     * 
     * @return The new Position.
     */
    public double getPosition()
    {
      return position;
    }

    /**
     * Returns true, if this label index is a repeated normal, but using its instance on the flipped side of the edge.
     * The edge is flipped to all virtual segments are located lower than the bond.
     * 
     * @return The reverse flag.
     */
    public boolean isReversed()
    {
      return reversed;
    }

  }

}
