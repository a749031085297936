package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * An anchor that is located in the center of the figure/connection it is associated with.
 */
public class MidpointAnchor extends AbstractConnectionAnchor 
{
	/**
	 * Constructor which sets the owner of this anchor
	 * 
	 * @param owner  the figure this anchor is attached to.
	 */
	public MidpointAnchor(IFigure owner) 
	{
		super(owner);
	}
	
	/**
	 * 
	 * @see org.eclipse.draw2d.ConnectionAnchor#getLocation(org.eclipse.draw2d.geometry.Point)
	 */
	public Point getLocation(Point reference) 
	{
		IFigure owner = getOwner();
		
		//Use the bounds if not a connection
		Point location = null;
		if (owner instanceof Connection) {
			PointList centeredPoints = ((Connection)owner).getPoints();	
			// For a connection, the anchor is the midpoint of its point list.
			location = centeredPoints.getMidpoint();
		}
		else {
			// translateToAbsolute changes the point in place, so a separate copy is translated.
			location = owner.getBounds().getCenter().getCopy();

		}

		// Converts from the owner's coordinates to absolute ones, as anchor locations are
		// reported.
		owner.translateToAbsolute(location);
		return location;
	}
	
}
