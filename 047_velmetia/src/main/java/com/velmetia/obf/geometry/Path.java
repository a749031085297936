/*
 * Holds an ordered point sequence in a PointList and builds it from a Vector, a List or an array
 * of Points. Accessors read it through cursors and return new Vector, List, array or Path objects.
 * Segments are derived from consecutive point pairs, either one at a time by index or through
 * SegmentCursor. SegmentCursor walks a PointCursorAdapter that wraps the list's own cursor,
 * keeping the previous point as each segment's start. totalLength walks the list's chain links and
 * sums the distances between neighbours.
 */
package com.velmetia.obf.geometry;

import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.graph.PointList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Represents an immutable path
 * 
 */
public final class Path {
    /**
     * Shared instance with no points.
     */
    public static final Path EMPTY = new Path();
    PointList points;

    // ///////////
    // PATH Construction
    public Path() {
        points = new PointList();
    } 

    /**
     * A null Vector gives an empty path; otherwise elements are added in index order without
     * filtering.
     */
    public Path(Vector points) {
        if (points == null) {
            this.points = new PointList();
        } else {
            this.points = new PointList();
            for (int i = 0; i < points.size(); i++) {
                this.points.add(points.elementAt(i));
            }
        }
    }

    /**
     * A null or empty list gives an empty path; otherwise elements are added in iteration order.
     */
    public Path(List pointsList) {
        points = new PointList();
        if (pointsList != null && !pointsList.isEmpty()) {
            Iterator iter = pointsList.iterator();
            while (iter.hasNext()) {
                points.add(iter.next());
            }
        }
    }

    public Path(Point[] points) {
        if (points == null) {
            this.points = new PointList();
        } else {
            this.points = new PointList(points);
        }
    }

    // ///////////////
    // PATH ACCESSORS
    /**
     * Returns a cursor over the points of this path.
     */
    public PathCursor cursor() {
        return points.cursor();
    }

    public PointCursor pointCursor() {
        // Wraps the raw list cursor so callers can read each element as a Point through
        // currentPoint().
        return new PointCursorAdapter(points.cursor());
    }

    public Iterator iterator() {
        return points.iterator();
    }

    public Point firstPoint() {
        return (Point) points.first();
    }

    public Point lastPoint() {
        return (Point) points.last();
    }

    public Vector toVector() {
        Vector v = new Vector(points.size());
        for (Cursor it = cursor(); it.ok(); it.next()) {
            v.addElement(it.current());
        }
        return v;
    }

    public List toList() {
        List l = new ArrayList(points.size());
        for (Cursor it = cursor(); it.ok(); it.next()) {
            l.add(it.current());
        }
        return l;
    }

    /**
     * Each element is cast to Point, so a non-Point element in the list raises ClassCastException.
     */
    public Point[] toArray() {
        Point[] pp = new Point[points.size()];
        int i = 0;
        for (Cursor it = cursor(); it.ok(); it.next()) {
            pp[i++] = (Point) it.current();
        }
        return pp;
    }

    /**
     * Each point is inserted at index 0, so the order is reversed: A,B,C becomes C,B,A. Every
     * insert shifts the earlier entries, so the cost grows quadratically with the length.
     */
    public Path reversed() {
        List l = new ArrayList();
        for (Cursor it = cursor(); it.ok(); it.next()) {
            l.add(0, it.current());
        }
        return new Path(l);
    }

    /**
     * Returns the number of points in this path.
     */

    public int length() {
        return points.size();
    }

    public SegmentIterator segments() {
        return new SegmentCursor(pointCursor());
    }

    /**
     * Segment i runs from point i to point i+1. With 3 points, indices 0 and 1 give segments and
     * index 2 gives null because 2+1 >= 3. The result is also null if either point is null.
     */
    public LineSegment segmentAt(int index) {
        if (index + 1 >= this.points.size()) {
            return null;
        } else {
            LineSegment sl = null;
            Point p1 = (Point) points.elementAt(index);
            Point p2 = (Point) points.elementAt(index + 1);
            if (p1 != null && p2 != null) {
                sl = new LineSegment(p1, p2);
            }
            return sl;
        }
    }

    /**
     * A path with the same points.
     */
    public Path copy() {
        // Builds the new path from a fresh toArray snapshot of the points.
        return new Path(toArray());
    }

    public boolean isEmpty() {
        return points.size() == 0;
    }

    public LineSegment getSegment(int index) {
        return segmentAt(index);
    }

    public LineSegment segment(int index) {
        return segmentAt(index);
    }

    public PointCursor pathCursor() {
        return pointCursor();
    }

    public Point getFirstPoint() {
        return firstPoint();
    }

    public Point getLastPoint() {
        return lastPoint();
    }

    public Point[] getPoints() {
        return toArray();
    }

    public double getLength() {
        return totalLength();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("YPointPath:\n");

        for (Cursor it = cursor(); it.ok(); it.next()) {
            Point p = (Point) it.current();
            sb.append(p.toString() + "\n");
        }

        return sb.toString();
    }

    // Calculate the total length of path
    public double totalLength() {
        // Starts at the first point and follows succ() links from the first link, adding the
        // Euclidean distance between each pair of neighbours. For (0,0),(3,4),(3,10) this is 5 + 6
        // = 11. Fewer than two points give 0.
        double returnLength = 0.0f;
        if (points.size() > 1) {
            Point prev = (Point) points.first();
            ChainLink link = points.firstLink().succ();
            while (link != null) {
                Point curr = (Point) link.element();
                returnLength += Point.distanceBetween(prev, curr);
                prev = curr;
                link = link.succ();                                        
            }
        }
        return returnLength;
    }

    /**
     * Implements a cursor based segment iterator
     * 
     */
    static class SegmentCursor implements SegmentIterator {
        /**
         * prevPoint is the start of the current segment, and the wrapped cursor sits on its end
         * point.
         */
        PointCursor pointCursor = null;
        Point prevPoint = null;

        SegmentCursor(PointCursor c) {
            pointCursor = c;
            // Consumes the first point as the start and moves to the second point. With one point
            // the cursor runs off the end, so ok() is false. With no points prevPoint stays null.
            if (pointCursor.ok()) {
                prevPoint = pointCursor.currentPoint();
                pointCursor.next();
            }
        }

        // /////////////////////
        // Cursor implementation
        public boolean ok() {
            return pointCursor.ok();
        }

        public void next() {
            // The old end point becomes the next segment's start, and this must happen before the
            // cursor advances.
            prevPoint = pointCursor.currentPoint();
            pointCursor.next();
        }

        public void prev() {
            // Stepping backward is not supported.
            throw new UnsupportedOperationException();
        }

        public void toFirst() {
            pointCursor.toFirst();
            if (pointCursor.ok()) {
                prevPoint = pointCursor.currentPoint();
                pointCursor.next();
            }
        }

        public void toLast() {
            // Moving to the last point and then back one makes the second-to-last point the start.
            // Stepping forward again leaves the cursor on the last point, so it reports the final
            // segment.
            pointCursor.toLast();
            pointCursor.prev();
            if (pointCursor.ok()) {
                prevPoint = pointCursor.currentPoint();
                pointCursor.next();
            }
        }

        public Object current() {
            return currentSegment();
        }

        // /////////////////////
        // SegmentCursor implementation
        public LineSegment currentSegment() {
            // Throws NullPointerException when either endpoint is missing, for example when the
            // cursor has run past the end.
            Point currentPoint = pointCursor.currentPoint();
            if (prevPoint != null && currentPoint != null) {
                return new LineSegment(prevPoint, currentPoint);
            } else {
                throw new NullPointerException();
            }
        }

        /*
         * Returns the number of segments: one less than the number of
         * points, or 0 for fewer than two points.
         */
        public int size() {
            // Four points give 3 segments; zero or one point gives 0.
            return ((pointCursor.size() < 2) ? 0
                    : pointCursor.size() - 1);
        }
    }

    /**
     * Passes every Cursor call to the wrapped cursor; only currentPoint adds a cast to Point.
     */
    static class PointCursorAdapter implements PointCursor {
        Cursor cursor = null;

        PointCursorAdapter(Cursor c) {
            this.cursor = c;
        }

        public boolean ok() {
            return cursor.ok();
        }

        public void next() {
            cursor.next();
        }

        public void prev() {
            cursor.prev();
        }

        public void toFirst() {
            cursor.toFirst();
        }

        public void toLast() {
            cursor.toLast();
        }

        public Object current() {
            return cursor.current();
        }

        public int size() {
            return cursor.size();
        }

        public Point currentPoint() {
            return (Point) cursor.current();
        }
    }
}
