package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.geometry.Point;

/**
 * A single method, so a lambda can supply the reference point.
 */
public interface ReferencePointProvider
{
	/**
	 * Obtain reference point through connection, because IFigure.connections 
	 * will not be updated when connections to the container
	 * are changed.
	 * 
	 * @return the reference point
	 */
	Point getReferencePoint();

}
