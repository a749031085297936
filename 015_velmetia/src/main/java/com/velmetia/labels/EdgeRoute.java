/*
 * Holds an edge's route as an ordered list of bend points, plus separate start and end points that
 * stay at Point.ORIGIN until they are set.
 */
package com.velmetia.labels;

import com.velmetia.obf.geometry.Point;

import java.util.ArrayList;

public class EdgeRoute implements EdgeLayout {
    private ArrayList points;
    private Point start = Point.ORIGIN, end = Point.ORIGIN;

    public EdgeRoute() {
        this.points = new ArrayList(5);
    }

    /**
     * Copies src's bend points in index order into this route's own new list, then takes its start
     * and end, so setPoint, addPoint and clearPoints here change only this list.
     */
    public EdgeRoute(EdgeLayout src) {
        this();
        for (int i = 0; i < src.size(); i++)
            this.points.add(src.getPoint(i));
        this.start = src.getStart();
        this.end = src.getEnd();
    }

    public int size() {
        return points.size();
    }

    public Point getPoint(int i) {
        return (Point)points.get(i);
    }

    public void setPoint(int i, double px, double py) {
        points.set(i, new Point(px, py));
    }

    public void addPoint(double px, double py) {
        points.add(new Point(px, py));
    }

    public void clearPoints() {
        points.clear();
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    public void setStart(Point p) {
        start = p;
    }

    public void setEnd(Point p) {
        end = p;
    }
}
