/*
 * Computes Euclidean distances between axis-aligned rectangles, possibly rotated label boxes, line
 * segments and points, returning 0 when shapes touch or overlap. A label box whose direction is
 * one of the four unit axis vectors becomes a rectangle and uses the cheap gap formula. Any other
 * box gets an overlap or containment test, then a minimum over edge distances, which all come down
 * to segmentToPointDistance.
 */
package com.velmetia.labeling;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;

/**
 * Some distance algorithms for geometric objects
 */
public final class GeometryDistance {
    /**
     * Tolerance for the rotated-box overlap and containment tests; the axis-aligned path does not
     * use it.
     */
    private static final double EPSILON = 0.001;

    private GeometryDistance() {
        //noop
    }

    /**
     * Direction components are compared exactly, so a direction such as (0.9999, 0) counts as
     * rotated and takes the slower polygon path.
     */
    private static boolean isAxisAligned(LabelBox g1) {
        return (g1.dirX() == 0 && g1.dirY() == -1)
                || (g1.dirX() == 0 && g1.dirY() == 1)
                || (g1.dirX() == -1 && g1.dirY() == 0)
                || (g1.dirX() == 1 && g1.dirY() == 0);
    }

    /**
     * Constructs a rectangle if and only if this arg is axis aligned
     * @param g1
     * @return The rectangle or null
     */
    private static Rectangle2 toRect(LabelBox g1) {
        // Each branch maps the anchored box to its bounding rectangle, and the horizontal
        // directions swap width and height. For example, direction (1,0) with width 10 and height
        // 4 gives a rectangle 4 wide and 10 high. Any other direction returns null.
        double x,y,w,h;

        if (g1.dirX() == 0 && g1.dirY() == -1) {
            x = g1.getX();
            y = g1.getY() - g1.getHeight();
            w = g1.getWidth();
            h = g1.getHeight();
            return new Rectangle2(x, y, w, h);
        }
        if (g1.dirX() == 0 && g1.dirY() == 1) {
            x = g1.getX() - g1.getWidth();
            y = g1.getY();
            w = g1.getWidth();
            h = g1.getHeight();
            return new Rectangle2(x, y, w, h);
        }
        if (g1.dirX() == 1 && g1.dirY() == 0) {
            x = g1.getX();
            y = g1.getY();
            w = g1.getHeight();
            h = g1.getWidth();
            return new Rectangle2(x, y, w, h);
        }
        if (g1.dirX() == -1 && g1.dirY() == 0) {
            x = g1.getX() - g1.getHeight();
            y = g1.getY() - g1.getWidth();
            w = g1.getHeight();
            h = g1.getWidth();
            return new Rectangle2(x, y, w, h);
        }
        return null;
    }

    public static double rectToShapeDistance(Rectangle2 fi1, LabelBox g1) {
        if (isAxisAligned(g1)) {
            return rectDistance(fi1, toRect(g1));
        }
        // An overlap must short-circuit here because the edge-pair search below measures only
        // between boundaries.
        if (LabelBox.overlaps(g1, fi1, EPSILON)) return 0;
        return rectToPolygonDistance(fi1, LabelBox.corners(g1));
    }

    public static double rectDistance(Rectangle2 fi1, Rectangle2 fi2) {
        // Example: (0,0,2,2) and (5,6,1,1) give an x gap of 3 and a y gap of 4, so the result is
        // 5.
        if (Rectangle2.intersects(fi1, fi2)) return 0;
        double dy = axisGap(fi1, fi2,false);
        double dx = axisGap(fi1, fi2,true);
        return Math.sqrt(dy * dy + dx * dx);
    }

    private static double axisGap(Rectangle2 fi1, Rectangle2 fi2, boolean b) {
        double A0 = b ? fi1.getX() : fi1.getY();
        double A1 = b ? fi1.getX() + fi1.getWidth() : fi1.getY() + fi1.getHeight();
        double B0 = b ? fi2.getX() : fi2.getY();
        double B1 = b ? fi2.getX() + fi2.getWidth() : fi2.getY() + fi2.getHeight();
        return intervalGap(A0,A1,B0,B1);
    }

    private static double intervalGap(double aStart, double aEnd, double bStart, double bEnd) {
        // This branch yields a negative gap, and the sign is harmless because rectDistance squares
        // it.
        if (bEnd < aStart) return bEnd - aStart;
        if (aEnd < bStart) return bStart - aEnd;
        return 0;
    }

    private static double segmentPairDistance(LineSegment s1, LineSegment s2) {
        // Two non-crossing segments are closest at an endpoint of one of them, so the four
        // endpoint-to-segment distances suffice.
        if (LineSegment.intersection(s1, s2) != null) return 0;
        double a = segmentToPointDistance(s1, s2.start());
        double b = segmentToPointDistance(s1, s2.end());
        double c = segmentToPointDistance(s2, s1.start());
        double d = segmentToPointDistance(s2, s1.end());
        return Math.min(a, Math.min(b, Math.min(c, d)));
    }

    /**
     * Every polygon edge, including the one closing from the last point back to the first, is
     * paired with each rectangle side. An empty array leaves Double.MAX_VALUE. A polygon wholly
     * inside the rectangle is not detected here, so callers test overlap first.
     */
    private static double rectToPolygonDistance(Rectangle2 r, Point[] p) {
        double distanceSquare = Double.MAX_VALUE;
        Point a00 = r.origin();
        Point a01 = new Point(a00.x, a00.y + r.getHeight());
        Point a10 = new Point(a01.x + r.getWidth(), a01.y);
        Point a11 = new Point(a10.x, a00.y);

        LineSegment[] sl = new LineSegment[4];
        sl[0] = new LineSegment(a00, a01);
        sl[1] = new LineSegment(a11, a10);
        sl[2] = new LineSegment(a00, a11);
        sl[3] = new LineSegment(a01, a10);


        for (int i = 0; i < p.length; i++) {
            LineSegment fs1 = new LineSegment(p[i], p[(i + 1) % p.length]);
            for (int j = 0; j < sl.length; j++) {
                distanceSquare = Math.min(distanceSquare, segmentPairDistance(fs1, sl[j]));
            }
        }
        return distanceSquare;
    }

    static double shapeToPointDistance(LabelBox g1, Point o1) {
        if (isAxisAligned(g1)) {
            return rectToPointDistance(toRect(g1), o1);
        }
        // A point inside the box would otherwise get its nonzero distance to the boundary.
        if (LabelBox.contains(g1, o1,EPSILON)) return 0;

        double result = Double.MAX_VALUE;
        Point[] c = LabelBox.corners(g1);
        for (int i = 0; i < c.length; i++) {
            result = Math.min(result, segmentToPointDistance(new LineSegment(c[i], c[(i + 1) % c.length]), o1));
        }
        return result;
    }

    private static double rectToPointDistance(Rectangle2 fi1, Point o1) {
        if (fi1.containsPoint(o1)) return 0;

        Point a00 = fi1.origin();
        Point a01 = new Point(a00.x, a00.y + fi1.getHeight());
        Point a10 = new Point(a01.x + fi1.getWidth(), a01.y);
        Point a11 = new Point(a10.x, a00.y);

        double result = Double.MAX_VALUE;
        result = Math.min(result, segmentToPointDistance(new LineSegment(a00, a01), o1));
        result = Math.min(result, segmentToPointDistance(new LineSegment(a11, a10), o1));
        result = Math.min(result, segmentToPointDistance(new LineSegment(a00, a11), o1));
        result = Math.min(result, segmentToPointDistance(new LineSegment(a01, a10), o1));

        return result;
    }

    static double segmentToPointDistance(LineSegment s, Point p) {
        final double sx0 = s.start().x;
        final double sx1 = s.end().x;
        final double sy0 = s.start().y;
        final double sy1 = s.end().y;
        final double px = p.getX();
        final double py = p.getY();

        double dx = sx1 - sx0;
        double dy = sy1 - sy0;
        double u0 = px - sx0;
        double u1 = py - sy0;
        // squared length of the projection onto the segment, 0 if the point lies beyond an end
        double u3 = 0.0;

        // A non-positive dot product puts the point behind the start, so the distance is to the
        // start. Otherwise the vectors are flipped to run from the end, and a non-positive c means
        // the point lies past the end. Example: segment (0,0)-(4,0) and point (2,3) give c 8, u3
        // 64/16 = 4 and distSquare 4 + 9 - 4 = 9, so the distance is 3.
        if (u0 * dx + u1 * dy > 0) {
            u0 = dx - u0;
            u1 = dy - u1;
            final double c = u0 * dx + u1 * dy;
            if (c <= 0) {
                u3 = 0;
            } else {
                u3 = (c * c) / ((dx * dx) + (dy * dy));
            }
        }

        double distSquare = (u0 * u0) + (u1 * u1) - u3;
        // Rounding can leave a tiny negative value, which is clamped before sqrt.
        if (distSquare < 0) return 0;
        return Math.sqrt(distSquare);
    }
}
