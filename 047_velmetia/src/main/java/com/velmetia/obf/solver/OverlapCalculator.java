/*
 * Scores how much label boxes overlap each other or a line segment. Boxes whose normal points
 * exactly up, down, left or right become rectangles and use simple min/max arithmetic. Other
 * orientations take a polygon route: collect edge crossings and contained corners, order them by
 * angle around their centroid, then apply the shoelace formula. Segment scores mix the length of
 * the covered part of the segment with how close that part lies to the box anchor, weighting
 * closeness three to one. All methods are static and share no state.
 */
package com.velmetia.obf.solver;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Vec;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.PointList;

import java.util.Arrays;
import java.util.Comparator;

class OverlapCalculator
{
    /**
     * Tolerance passed to the LabelBox overlap, containment and segment tests on the
     * general-orientation paths.
     */
    private static final double TOL = 0.001;

    private OverlapCalculator() {}

    /**
     * Rotates the label a quarter turn for horizontal normals by swapping width and height;
     * vertical normals keep them. The offsets place the box relative to (x, y) by normal, e.g.
     * normal (0,-1) puts a 10x4 label at (5,20) into a rect at (5,16) sized 10x4. Returns null for
     * any other normal, so callers check isAxisAligned first.
     */
    private static Rectangle2 toRect(LabelBox l) {
        if (l.getNormalX() == 0. && l.getNormalY() == -1.0)
            return new Rectangle2(l.getX(), l.getY()-l.getHeight(), l.getWidth(), l.getHeight());
        if (l.getNormalX() == 0. && l.getNormalY() == 1.)
            return new Rectangle2(l.getX()-l.getWidth(), l.getY(), l.getWidth(), l.getHeight());
        if (l.getNormalX() == 1. && l.getNormalY() == 0.)
            return new Rectangle2(l.getX(), l.getY(), l.getHeight(), l.getWidth());
        if (l.getNormalX() == -1. && l.getNormalY() == 0.)
            return new Rectangle2(l.getX()-l.getHeight(), l.getY()-l.getWidth(), l.getHeight(), l.getWidth());
        return null;
    }

    /**
     * Comparisons are exact, so a normal such as (0, -0.9999999) is not aligned and goes down the
     * polygon path.
     */
    private static boolean isAxisAligned(LabelBox l) {
        return (l.getNormalX() == 0. && l.getNormalY() == -1.0 ||
                l.getNormalX() == 0. && l.getNormalY() == 1.0 ||
                l.getNormalX() == -1. && l.getNormalY() == 0. ||
                l.getNormalX() == 1. && l.getNormalY() == 0.);
    }

    /** How much <code>l1</code> and <code>l2</code> overlap. This
     *  is calculated as the larger ratio of the intersection area to
     *  the area of <code>l1</code> or of <code>l2</code>.
     *  May return 0.0 (no overlap) to 1.0 (complete overlap) inclusive.
     */
    static double overlapRatio(LabelBox l1, LabelBox l2) {
        if (isAxisAligned(l1) && isAxisAligned(l2))
            return rectOverlapRatio(toRect(l1), toRect(l2));

        // Containment in either direction, or equality, means full overlap and skips the polygon
        // work.
        if (LabelBox.overlaps(l1, l2, TOL)||
            LabelBox.overlaps(l2, l1, TOL)||
            l2.equals(l1))
            return 1.0;

        // Null means no edge crossings and no contained corners, i.e. the boxes are disjoint.
        Point[] pp = intersectionPoints(l1, l2);
        if (pp == null)
            return 0.0;

        // Now we can calculate the area of the intersection.
        double overlapArea = 0.0;
        // Shoelace sum over the angle-sorted points; abs removes the winding direction. Unit
        // square (0,0),(1,0),(1,1),(0,1): terms 0, 2, 0, 0 give 2, halved to area 1.
        for (int i=0; i<pp.length; i++) {
            int j = (i+1)%pp.length;
            Point p1 = pp[i];
            Point p2 = pp[j];
            overlapArea += (p1.x + p2.x)*(p2.y - p1.y);
        }
        overlapArea = 0.5*Math.abs(overlapArea);

        double a1 = l1.getWidth()*l1.getHeight();
        double a2 = l2.getWidth()*l2.getHeight();

        // The smaller box's ratio dominates, so a small label half covered by a large one scores
        // 0.5 even if the large one is barely touched.
        return Math.max(overlapArea/a1, overlapArea/a2);
    }

    /**
     * Wrapping the rectangle as a LabelBox lets the general method choose the fast or polygon
     * path.
     */
    static double overlapRatio(LabelBox l, Rectangle2 r) {
        return overlapRatio(l, new LabelBox(r));
    }

    /**
     * Example: r1 (0,0,4,2) and r2 (2,0,4,2) intersect in (2,0,2,2) of area 4; both areas are 8,
     * so the ratio is 0.5.
     */
    private static double rectOverlapRatio(Rectangle2 r1, Rectangle2 r2) {
        if (r1.containsRect(r2) ||
            r2.containsRect(r1)||
            r2.equals(r1))
            return 1.0;

        if (!(Rectangle2.intersects(r1, r2)))
            return 0.0;

        Rectangle2 int12 = intersection(r1, r2);
        double iarea = int12.width*int12.height;

        double a1 = r1.width*r1.height;
        double a2 = r2.width*r2.height;

        return Math.max(iarea/a1, iarea/a2);
    }
    /**
     * Only meaningful for intersecting rectangles; otherwise width or height comes out negative.
     */
    private static Rectangle2 intersection(Rectangle2 r1, Rectangle2 r2) {
        double x = Math.max(r1.x, r2.x);
        double y = Math.max(r1.y, r2.y);
        double width  = Math.min(r1.x + r1.width, r2.x + r2.width) -x;
        double height = Math.min(r1.y + r1.height, r2.y + r2.height) - y;
        return new Rectangle2(x, y, width, height);
    }

    /**
     * A corner lying on the other box's edge can be added both as a crossing and as a contained
     * corner; such duplicates sort next to each other and add only zero-length edges to the
     * shoelace sum.
     */
    private static Point[] intersectionPoints(LabelBox l1, LabelBox l2) {
        // Find the polygon intersection by any intersections of
        // the lines of each polygon and any of the corners being inside
        // the other.
        Point[] corners1 = LabelBox.corners(l1);
        Point[] corners2 = LabelBox.corners(l2);
        PointList i1i2pl = new PointList();
        for (int i=0; i<4; i++) {
            LineSegment li1 = new LineSegment(corners1[i], corners1[(i+1)%4]);
            for (int j=0; j<4; j++) {
                LineSegment li2 = new LineSegment(corners2[j], corners2[(j+1)%4]);
                Point i1i2 = LineSegment.intersectionPoint(li1, li2);
                if (i1i2 != null)
                    i1i2pl.add(i1i2);
            }
        }
        for (int i=0; i<4; i++) {
            boolean c2i1 = LabelBox.containsPoint(l1, corners2[i], TOL);
            if (c2i1)
                i1i2pl.add(corners2[i]);
            boolean c1i2 = LabelBox.containsPoint(l2, corners1[i], TOL);
            if (c1i2)
                i1i2pl.add(corners1[i]);
        }
        if (i1i2pl.isEmpty())
            return null;
        Point[] pp = new Point[i1i2pl.size()];
        int t=0;
        for (Cursor c=i1i2pl.cursor(); c.hasNext(); c.next())
            pp[t++] = (Point)c.current();
        // Ordering by angle around the centroid turns the unordered points into a polygon outline,
        // which works because the overlap of two convex boxes is convex.
        Arrays.sort(pp, new AngleComparator(pp));
        return pp;
    }

    /**
     * Raw Comparator whose centroid is fixed at construction from the same array that is then
     * sorted.
     */
    private static class AngleComparator implements Comparator {
        private Point centroid;
        /**
         * Angles are measured from the straight-down direction (0,-1).
         */
        private static final Vec REFERENCE_DIRECTION = new Vec(0.0, -1.0);

        private AngleComparator(Point[] ps) {
            double cx = 0.0;
            double cy = 0.0;
            for (int i=0; i<ps.length; i++) {
                cx += ps[i].x;
                cy += ps[i].y;
            }
            centroid = new Point(cx/ps.length, cy/ps.length);
        }
        public int compare(Object o1, Object o2) {
            Vec v1 = new Vec(centroid, (Point)o1);
            Vec v2 = new Vec(centroid, (Point)o2);
            double a1 = Vec.angleBetween(REFERENCE_DIRECTION, v1);
            double a2 = Vec.angleBetween(REFERENCE_DIRECTION, v2);
            if (a1 < a2) return -1;
            if (a1 > a2) return 1;
            return 0;
        }
    }

    /**
     * The covered part o gives lner = length(o)/diagonal and dlner = 1 - distance(o,
     * anchor)/distance(anchor, far corner); the score is (lner+3*dlner)/4. A covered part as long
     * as the diagonal and passing through the anchor scores (1+3)/4 = 1.
     */
    static double segmentScore(LabelBox l, LineSegment s) {
        if (isAxisAligned(l))
            return rectSegmentScore(toRect(l), s);
        if (!LabelBox.intersectsSegment(l, s, TOL))
            return 0.0;
        Point anchor = l.getAnchor();
        double maxdl = new LineSegment(anchor, l.getFarCorner()).length();
        double h = Math.sqrt(l.getWidth()*l.getWidth() + l.getHeight()*l.getHeight());

        Point[] c = clipPoints(l, s);
        // The segment touches the box but crosses no edge and meets no corner, so it lies wholly
        // inside and counts in full.
        if (c == null) {
            LineSegment o = s;
            double lner = o.length()/h;
            double dlner = 1.0 - o.distanceTo(anchor)/maxdl;
            return (lner+3.0*dlner)/4.0;
        }
        // One clip point means one endpoint is inside; the covered part runs from that endpoint to
        // the crossing.
        if (c.length == 1) {
            Point q;
            if (LabelBox.containsPoint(l, s.getStart(), TOL)) {
                q = s.getStart();
            } else {
                q = s.getEnd();
            }
            LineSegment o = new LineSegment(q, c[0]);
            double lner = o.length()/h;
            double dlner = 1.0 - o.distanceTo(anchor)/maxdl;
            return (lner+3.0*dlner)/4.0;
        }
        // The first two clip points bound the covered part of the segment.
        LineSegment o = new LineSegment(c[0], c[1]);
        double lner = o.length()/h;
        double dlner = 1.0 - o.distanceTo(anchor)/maxdl;
        return (lner+3.0*dlner)/4.0;
    }

    /**
     * Each edge adds its crossing with the segment or, failing that, its start corner if the
     * segment passes through it; a segment through a corner can yield that point from two edges.
     */
    private static Point[] clipPoints(LabelBox l, LineSegment s) {
        Point[] c = LabelBox.corners(l);
        PointList ppl = new PointList();
        for (int i=0; i<c.length; i++) {
            LineSegment c0c1 = new LineSegment(c[i], c[(i+1)%c.length]);
            Point p = LineSegment.intersectionPoint(c0c1, s);
            if (p != null)
                ppl.add(p);
            else
                if (s.containsPoint(c[i]))
                    ppl.add(c[i]);
        }
        if (ppl.isEmpty())
            return null;
        Point[] pp = new Point[ppl.size()];
        int t=0;
        for (Cursor cc=ppl.cursor(); cc.hasNext(); cc.next())
            pp[t++] = (Point)cc.current();
        return pp;
    }


    /**
     * Same scoring as segmentScore, with the rectangle centre as anchor. Here maxdl is the
     * half-diagonal and h the full diagonal: a 6x8 rectangle gives h = 10 and maxdl = 5.
     */
    private static double rectSegmentScore(Rectangle2 l, LineSegment s) {
        boolean intersects = s.intersectsRect(l);
        if (!intersects)
            return 0.0;

        Point anchor = new Point(l.x + l.width*0.5,
                                 l.y + l.height*0.5);
        double maxdl = new LineSegment(anchor, l.origin()).length();
        double h = Math.sqrt(l.width*l.width + l.height*l.height);

        Point[] c = rectClipPoints(l, s);
        if (c == null) {
            LineSegment o = s;
            double lner = o.length()/h;
            double dlner = 1.0-o.distanceTo(anchor)/maxdl;
            return (lner+3.0*dlner)/4.0;
        }
        if (c.length == 1) {
            Point q;
            if (l.containsPoint(s.getStart()))
                q = s.getStart();
            else
                q = s.getEnd();
            LineSegment o = new LineSegment(q, c[0]);
            double lner = o.length()/h;
            double dlner = 1.0-o.distanceTo(anchor)/maxdl;
            return (lner+3.0*dlner)/4.0;
        }
        LineSegment o = new LineSegment(c[0], c[1]);
        double lner = o.length()/h;
        double dlner = 1.0-o.distanceTo(anchor)/maxdl;
        return (lner+3.0*dlner)/4.0;
    }

    /**
     * Tests the left, right, top and bottom edges, then the four corners. Unlike clipPoints,
     * corners are added even when an edge crossing was found, so a segment through a corner can
     * contribute that point more than once.
     */
    private static Point[] rectClipPoints(Rectangle2 l, LineSegment s) {
        Point origin = l.origin();
        Point topLeft = origin;
        Point leftBottom = new Point(topLeft.x, topLeft.y+l.getHeight());
        Point rightBottom = new Point(leftBottom.x+l.getWidth(),
                                      leftBottom.y);
        Point rightTop = new Point(rightBottom.x, topLeft.y);
        PointList ppl = new PointList();
        Point p;
        p = LineSegment.intersectionPoint(new LineSegment(topLeft, leftBottom), s);
        if (p != null)
            ppl.add(p);
        p = LineSegment.intersectionPoint(new LineSegment(rightTop, rightBottom), s);
        if (p != null)
            ppl.add(p);
        p = LineSegment.intersectionPoint(new LineSegment(topLeft, rightTop), s);
        if (p != null)
            ppl.add(p);
        p = LineSegment.intersectionPoint(new LineSegment(leftBottom, rightBottom), s);
        if (p != null)
            ppl.add(p);

        if (s.containsPoint(topLeft))
            ppl.add(topLeft);
        if (s.containsPoint(rightTop))
            ppl.add(rightTop);
        if (s.containsPoint(leftBottom))
            ppl.add(leftBottom);
        if (s.containsPoint(rightBottom))
            ppl.add(rightBottom);
        if (ppl.isEmpty())
            return null;
        Point[] pp = new Point[ppl.size()];
        int t=0;
        for (Cursor cc=ppl.cursor(); cc.hasNext(); cc.next())
            pp[t++] = (Point)cc.current();
        return pp;
    }
}
