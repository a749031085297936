package com.velmetia.obf.layout;

import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Vec;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Computation Of Overlap Between A Pair Of Regions
 *
 * This utility class provides static methods for
 * computing the ratio of overlap between a pair
 * of regions. The first takes two bounding areas
 * (which may or may not be rectangular) and the
 * second takes a bounds area and a segment.
 *
 */

class PolygonOverlap
{

  /**
   * Private Constructor
   *
   * Disallows Instantiation Of The Class
   *
   */

  private PolygonOverlap()
  {

  }

  /**
   * Tolerance Value For Overlap Checks
   */

  private static final double EPSILON = 1e-3;

  /**
   * Converting Axis-Aligned LabelBox To Rectangle Objects
   *
   * Converts a given bounds object into a Rectangle2
   * object. If a given bounds area is not axis-aligned,
   * this method returns null.
   *
   * @param bounds   The bounds area to convert.
   * @return The converted bounds area.
   *
   */

  private static Rectangle2 toAxisRect(LabelBox bounds)
  {
    // Each accepted direction moves the anchor to the minimum corner, and dirX of plus or minus 1
    // swaps width and height. Comparisons are exact, so any other direction yields null, even one
    // that is nearly axis-parallel.
    Rectangle2 rect;

    if((bounds.getDirX() == 0) && (bounds.getDirY() == -1))
      rect = new Rectangle2(bounds.getX(),
                            bounds.getY()-bounds.getHeight(),
                            bounds.getWidth(),
                            bounds.getHeight());
    else if((bounds.getDirX() == 0) && (bounds.getDirY() == 1))
      rect = new Rectangle2(bounds.getX()-bounds.getWidth(),
                            bounds.getY(),
                            bounds.getWidth(),
                            bounds.getHeight());
    else if((bounds.getDirX() == 1) && (bounds.getDirY() == 0))
      rect = new Rectangle2(bounds.getX(),
                            bounds.getY(),
                            bounds.getHeight(),
                            bounds.getWidth());
    else if((bounds.getDirX() == -1) && (bounds.getDirY() == 0))
      rect = new Rectangle2(bounds.getX()-bounds.getHeight(),
                            bounds.getY()-bounds.getWidth(),
                            bounds.getHeight(),
                            bounds.getWidth());
    else
      rect = null;

    return (rect);
  }

  /**
   * Axis-Alignedness Test
   *
   * This method returns true if the given bounds object is
   * axis-aligned, and false otherwise.
   *
   * @param bounds   The bounds area to test.
   *
   */

  private static boolean isAxisAligned(LabelBox bounds)
  {
    // This must accept exactly the four directions toAxisRect handles, because callers pass its
    // result on without a null check.
    boolean result = ((bounds.getDirX() == 0) && (bounds.getDirY() == -1)) ||
                     ((bounds.getDirX() == 0) && (bounds.getDirY() == 1)) ||
                     ((bounds.getDirX() == -1) && (bounds.getDirY() == 0)) ||
                     ((bounds.getDirX() == 1) && (bounds.getDirY() == 0));
    return (result);
  }

  /**
   * Overlap Between A Pair Of LabelBox Areas
   *
   * This method takes in two bounds areas and returns the ratio
   * of the area of the intersection between the two areas
   * over the area of the smaller of the two bounds areas.
   *
   * @param b1   The first bounds area.
   * @param b2   The second bounds area.
   * @return A ratio in the range [0.0, 1.0]
   *
   */

  static double overlapRatio(LabelBox b1, LabelBox b2)
  {
    double ratio;

    // Both areas must be axis-aligned, since toAxisRect returns null for any other direction.
    if(isAxisAligned(b1) && isAxisAligned(b2))
      ratio = rectOverlapRatio(toAxisRect(b1), toAxisRect(b2));
    else if(LabelBox.containsBounds(b1,b2,EPSILON) ||
            LabelBox.containsBounds(b2,b1,EPSILON) || b2.equals(b1))
      ratio = 1.0;
    else
    {
      Point[] poly = intersectionPolygon(b1, b2);
      // Null means there are no edge crossings and no corner of either area inside the other.
      if(poly == null) ratio = 0.0;
      else
      {
        double area = 0.0;
        // Shoelace sum in trapezoid form, where the modulo closes the polygon from the last point
        // back to the first. The result depends on the order left by the sort in
        // intersectionPolygon.
        for(int i=0; i < poly.length; ++i)
        {
          int p2 = (i+1) % poly.length;
          area += (poly[i].x + poly[p2].x) * (poly[p2].y - poly[i].y);
        }
        area = Math.abs(area*0.5);

        double ya = b1.getWidth() * b1.getHeight();
        double y1 = area / ya;

        double yb = b2.getWidth() * b2.getHeight();
        double y2 = area / yb;

        // The larger quotient is the overlap over the smaller area: areas 4 and 16 sharing 2 give
        // max(0.5, 0.125) = 0.5. A zero-area bounds makes its quotient infinite or NaN.
        ratio = Math.max(y1, y2);
      }
    }

    return (ratio);
  }

  /**
   * Overlap Between A Rectangle And A LabelBox Area
   *
   * A variant of overlapRatio which accepts a rectangle and
   * a bounds area. This method will convert the rectangle
   * to a bounds object before calling overlapRatio.
   *
   * @param bounds   The bounds area to test.
   * @param rect     The rectangle to test.
   * @return A ratio in the range [0.0, 1.0]
   *
   */

  static double overlapRatio(LabelBox bounds, Rectangle2 rect)
  {
    LabelBox rectBounds = new LabelBox(rect);
    return (overlapRatio(bounds, rectBounds));
  }

  /**
   * Overlap Ratio Of A Pair Of Rectangles
   *
   * Calculates a specialized overlap ratio for a pair
   * of non-rotated rectangles.
   *
   * @param r1   The first rectangle.
   * @param r2   The second rectangle.
   * @return The overlap ratio.
   *
   */

  private static double rectOverlapRatio(Rectangle2 r1, Rectangle2 r2)
  {
    double ratio;

    // Containment returns 1.0 before any division, and the disjoint test must come before
    // intersectRect, which assumes the rectangles meet.
    if(r1.contains(r2) || r2.contains(r1) || (r2.equals(r1)))
      ratio = 1.0;
    else if(!Rectangle2.intersects(r1,r2))
      ratio = 0.0;
    else
    {
      Rectangle2 rect = intersectRect(r1, r2);

      double ya = rect.width * rect.height;
      double y1 = ya / (r1.width * r1.height);
      double y2 = ya / (r2.width * r2.height);
      ratio = Math.max(y1,y2);
    }

    return (ratio);
  }

  /**
   * Intersection Between A Pair Of Rectangles
   *
   * Computes the intersection between a pair of non-rotated
   * rectangles. This method assumes that the two rectangles
   * in question do in fact intersect.
   *
   * @param r1   The first rectangle.
   * @param r2   The second rectangle.
   *
   */

  private static Rectangle2 intersectRect(Rectangle2 r1, Rectangle2 r2)
  {
    // Example: (0,0,4,4) and (2,1,4,4) give x from 2 to 4 and y from 1 to 4, so the result is
    // (2,1,2,3). Disjoint inputs give a negative width or height.
    double x1 = Math.max(r1.x, r2.x);
    double y1 = Math.max(r1.y, r2.y);

    double x2 = Math.min(r1.x+r1.width, r2.x+r2.width);
    double y2 = Math.min(r1.y+r1.height, r2.y+r2.height);

    Rectangle2 rect = new Rectangle2(x1, y1, x2-x1, y2-y1);
    return (rect);
  }

  /**
   * Computing The Polygon Created By Two LabelBox Areas
   *
   * Computes the polygon formed by the intersection between a pair of
   * bounds areas, or null if no such points exist.
   *
   * @param b1   The first bounds area.
   * @param b2   The second bounds area.
   * @return The intersection polygon.
   *
   */

  private static Point[] intersectionPolygon(LabelBox b1, LabelBox b2)
  {
    Point[] p1 = LabelBox.corners(b1);
    Point[] p2 = LabelBox.corners(b2);

    EdgeList2 edges = new EdgeList2();

    // All 16 edge pairs are tested, with edge i running from corner i to corner (i+1) mod 4, so
    // the corners are treated as consecutive around the perimeter.
    for(int i=0; i < 4; ++i)
    {
      int n1 = i;
      int n2 = (i+1) % 4;
      LineSegment f1 = new LineSegment(p1[n1], p1[n2]);

      for(int j=0; j < 4; ++j)
      {
        int n3 = j;
        int n4 = (j+1) % 4;

        LineSegment f2 = new LineSegment(p2[n3], p2[n4]);
        Point o = LineSegment.intersection(f1,f2);
        if(o != null) edges.add(o);
      }
    }

    // Corners inside the other area are also vertices of the overlap, and a point may be added
    // both here and as an edge crossing.
    for(int i=0; i < 4; ++i)
    {
      if(LabelBox.containsPoint(b1,p2[i],EPSILON))
        edges.add(p2[i]);

      if(LabelBox.containsPoint(b2,p1[i],EPSILON))
        edges.add(p1[i]);
    }

    boolean noIntersection = edges.isEmpty();
    if(noIntersection) return (null);

    Point[] poly = new Point[edges.size()];
    {
      int i = 0;
      for(PathCursor cursor = edges.cursor();cursor.hasNext();cursor.advance())
        poly[i++] = (Point) cursor.current();
    }
    Arrays.sort(poly, new PointAngleComparator(poly));
    return (poly);
  }

  /**
   * Computes LineSegment Overlap
   *
   * A measure of the overlap between the segment and the given
   * bounds is returned. This algorithm first clips the segment by the
   * given bounds, and then combines the length of the (potentially
   * clipped) segment and its distance from the centre of the bounds
   * into a weighted measure.
   *
   * @param bounds   The bounds area.
   * @param seg      The segment.
   * @return A measure of the overlap.
   *
   */

  static double segmentOverlap(LabelBox bounds, LineSegment seg)
  {
    // Axis-aligned bounds take the rectangle path, which measures the same distance to the
    // centre.
    if(isAxisAligned(bounds))
    {
      Rectangle2 rect = toAxisRect(bounds);
      return (rectSegmentOverlap(rect, seg));
    }

    // After this return, the clipping below only sees segments that meet the area.
    if(!LabelBox.intersectsSegment(bounds, seg, EPSILON))
      return (0.0);

    Point bc1 = bounds.getMinCorner();
    Point bc2 = bounds.getMaxCorner();
    Point bc = new Point((bc1.x + bc2.x) * 0.5, (bc1.y + bc2.y) * 0.5);

    LineSegment bs = new LineSegment(bc,bc2);
    double v1 = bs.length();

    double bWidth = bounds.getWidth();
    double bHeight = bounds.getHeight();

    double r1 = bWidth * bWidth;
    double r2 = bHeight * bHeight;
    double dMax = Math.sqrt(r1 + r2);

    LineSegment ds;
    Point[] points = clipSegmentPoints(bounds,seg);

    // With no boundary points the whole segment is used. With one point, the endpoint inside the
    // area is kept up to the crossing, and the end is taken when the start is outside. With more,
    // only the first two points count.
    if(points == null)
      ds = seg;
    else if(points.length == 1)
    {
      Point sp;
      if(LabelBox.containsPoint(bounds, seg.start(), EPSILON))
        sp = seg.start();
      else
        sp = seg.end();

      ds = new LineSegment(sp, points[0]);
    }
    else
    {
      LineSegment s1 = new LineSegment(points[0], points[1]);
      ds = s1;
    }

    double overlapSum = 0.0;

    double v2 = ds.length();
    double v4 = v2 / dMax;
    double v7 = 1.0 - (ds.distanceTo(bc) / v1);
    double v9 = (v4 + v7 * 3.0) / 4.0;

    overlapSum += v9;
    return (overlapSum);
  }

  /**
   * LineSegment Clipping Polygon Points
   *
   * This method returns the intermediate points between the segment
   * and the given bounds area. If no such points exist, this method
   * returns null.
   *
   * @param bounds   The bounds area to clip with.
   * @param seg      The input segment.
   * @return An array of points, or null.
   *
   */

  private static Point[] clipSegmentPoints(LabelBox bounds, LineSegment seg)
  {
    Point[] corners = LabelBox.corners(bounds);
    EdgeList2 edges = new EdgeList2();

    // Each edge contributes its crossing with the segment or, failing that, its starting corner if
    // that corner lies on the segment.
    for(int i=0; i < corners.length; ++i)
    {
      Point p1 = corners[i];
      Point p2 = corners[(i+1) % corners.length];

      LineSegment bs = new LineSegment(p1,p2);
      Point o = LineSegment.intersection(bs,seg);

      if(o != null) edges.add(o);
      else if(seg.contains(corners[i]))
        edges.add(corners[i]);
    }

    if(edges.isEmpty())
      return (null);
    else
    {
      Point[] points = new Point[edges.size()];
      int index = 0;

      for(PathCursor cursor = edges.cursor();cursor.hasNext();cursor.advance())
        points[index++] = (Point) cursor.current();
      return (points);
    }

  }

  /**
   * Weight Of The Centre Distance Term
   */

  private static final int OVERLAP_WEIGHT = 3;

  /**
   * Weight Of The Clipped Length Term
   */

  private static final int DISTANCE_WEIGHT = 1;

  /**
   * Overlap Between A Rectangle And A LineSegment
   *
   * This method returns a measure of overlap between a non-rotated
   * rectangle and a segment which is computed with the length of
   * the clipped segment and its distance to the centre of the
   * rectangle.
   *
   * @param rect   The rectangle.
   * @param seg    The segment.
   * @return A measure of the overlap.
   *
   */

  private static double rectSegmentOverlap(Rectangle2 rect, LineSegment seg)
  {
    if(!seg.intersects(rect)) return (0.0);

    // bc is the centre and v1 the half-diagonal, so v7 is 1 for a segment through the centre and 0
    // at half a diagonal away.
    double x = rect.x + (rect.width * 0.5);
    double y = rect.y + (rect.height * 0.5);
    Point bc = new Point(x, y);

    LineSegment bs = new LineSegment(bc, rect.getOrigin());
    double v1 = bs.length();

    double r1 = rect.width * rect.width;
    double r2 = rect.height * rect.height;
    double dMax = Math.sqrt(r1+r2);

    LineSegment ds;
    Point[] points = rectClipPoints(rect, seg);

    if(points == null)
      ds = seg;
    else if(points.length == 1)
    {
      Point sp;
      if(rect.contains(seg.start()))
        sp = seg.start();
      else
        sp = seg.end();

      ds = new LineSegment(sp, points[0]);
    }
    else
    {
      LineSegment s0 = new LineSegment(points[0], points[1]);
      ds = s0;
    }

    double overlapSum = 0.0;

    double v2 = ds.length();
    double v4 = v2 / dMax;
    double v7 = 1.0 - (ds.distanceTo(bc) / v1);
    // Example: rect (0,0,4,3) gives v1 = 2.5 and dMax = 5. A length-2 segment inside it through
    // the centre gives v4 = 0.4, v7 = 1 and v9 = (0.4 + 3) / 4 = 0.85, weighing closeness 3 to 1
    // over length.
    double v9 = (v4 + v7 * 3.0) / 4.0;

    overlapSum += v9;
    return (overlapSum);
  }

  /**
   * LineSegment Clipping Rectangle Points
   *
   * This method returns the intermediate points between the segment
   * and the given rectangle area. If no such points exist, this method
   * returns null.
   *
   * @param rect   The rectangle to clip with.
   * @param seg    The input segment.
   * @return An array of points, or null.
   *
   */

  private static Point[] rectClipPoints(Rectangle2 rect, LineSegment seg)
  {
    Point o = rect.getOrigin();
    // The origin is the minimum corner, so tl and tr lie at y plus height.
    Point tl = new Point(o.x, o.y + rect.getHeight());
    Point tr = new Point(tl.x + rect.getWidth(), tl.y);
    Point br = new Point(tr.x, o.y);

    EdgeList2 edges = new EdgeList2();
    Point i1 = LineSegment.intersection(new LineSegment(o, tl), seg);

    if(i1 != null) edges.add(i1);

    Point i2 = LineSegment.intersection(new LineSegment(br, tr), seg);
    if(i2 != null) edges.add(i2);

    Point i3 = LineSegment.intersection(new LineSegment(o, br), seg);
    if(i3 != null) edges.add(i3);

    Point i4 = LineSegment.intersection(new LineSegment(tl, tr), seg);
    if(i4 != null) edges.add(i4);

    // Corners on the segment are added after the edge crossings, so a corner may appear more than
    // once and points[0] and points[1] may coincide.
    if(seg.contains(o)) edges.add(o);
    if(seg.contains(br)) edges.add(br);
    if(seg.contains(tl)) edges.add(tl);
    if(seg.contains(tr)) edges.add(tr);

    if(edges.isEmpty())
      return (null);
    else
    {
      Point[] points = new Point[edges.size()];
      int index = 0;

      for(PathCursor cursor = edges.cursor();cursor.hasNext();cursor.advance())
        points[index++] = (Point) cursor.current();
      return (points);
    }
  }

  /**
   * A Simple Comparator For Reference Direction Angle
   *
   * A Comparator class which imposes ordering on the angles
   * between a given reference direction and the vector between
   * the centroid of the points and the basis of the point passed
   * to the comparator's compare method.
   *
   */

  private static class PointAngleComparator implements Comparator
  {

    /**
     * Computed Centroid Of Encompassing Points
     */

    private Point centroid;

    /**
     * Creating A Comparator Based On The Argument Points
     *
     * Accepts an array of points and computes a centroid
     * for determining angle values.
     *
     * @param points   The point array to operate on.
     */

    private PointAngleComparator(Point[] points)
    {
      double sumX = 0.0;
      double sumY = 0.0;

      for(int i=0; i < points.length; ++i)
      {
        sumX += points[i].x;
        sumY += points[i].y;
      }

      // intersectionPolygon returns null for an empty list before building this comparator, so the
      // divisor is at least 1.
      double x = sumX / points.length;
      double y = sumY / points.length;

      centroid = new Point(x,y);
    }

    /**
     * Constant Up Vec
     */

    private final static Vec REFERENCE_DIRECTION = new Vec(0.0, -1.0);

    /**
     * Comparison Method For Points
     *
     * Generates ordering by comparing the vectors between
     * the centroid and the input objects against the
     * class' reference vector.
     *
     * @param o1   The first point to base the comparison on.
     * @param o2   The second point to base the comparison on.
     * @return An integer comparison value.
     *
     */

    public int compare(Object o1, Object o2)
    {
      Vec v1 = new Vec(centroid, (Point) o1);
      Vec v2 = new Vec(centroid, (Point) o2);

      // The angle from (0,-1) is atan2 of the cross product, which equals p.x - centroid.x, and
      // the dot product, so points sort by angle around the centroid.
      double d1 = Math.atan2(((Point) o1).x - centroid.x, Vec.dot(REFERENCE_DIRECTION, v1));
      double d2 = Math.atan2(((Point) o2).x - centroid.x, Vec.dot(REFERENCE_DIRECTION, v2));

      if(d1 < d2)
        return (-1);
      else if(d1 > d2)
        return (1);
      else
        return (0);
    }
  }

}
