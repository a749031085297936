package org.eclipse.gmf.runtime.draw2d.ui.figures;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.Point;

/**
 * Stand-in for the GMF runtime's OrthogonalConnectionAnchor (GMF runtime is not served): an anchor
 * that can place a connection end so that the last segment runs straight along one axis.
 */
public interface OrthogonalConnectionAnchor extends ConnectionAnchor {

	/**
	 * The anchor location for a connection coming from the given point, such that the segment from
	 * that point to the location is horizontal or vertical where the owner's bounds allow it.
	 */
	Point getOrthogonalLocation(Point orthoReference);
}
