package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.geometry.Point;

/**
 * Implementations return radians; the snapping implementation makes near-axis lines axis-aligned.
 */
public interface AngleCalculator 
{
	/**
	 * This method will calculate the angle between two points
	 * @param start the start point
	 * @param end the end point
	 * @return the angle in radians
	 */
	public double calculateAngle(Point start, Point end);
}
