/*
 * Contract for computing an angle from a pair of points.
 */
package com.velmetia.diagram.locators;

import org.eclipse.draw2d.geometry.Point;

public interface AngleCalculator {
    public abstract double calculateAngle(Point p1, Point p2);
}
