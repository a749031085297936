package com.velmetia.obf.arrows;

import org.eclipse.draw2d.geometry.PointList;

/**
 * this class encapsulates the data for a shape of a polygon.
 * It just adds the filled flag 
 */
public class PolygonShape extends PointList
{
	
private static final long serialVersionUID = -7990258098112492462L;
	/**
	 * When false, ScalableDecoration only outlines the shape. The no-argument constructor makes a
	 * filled shape.
	 */
	private final boolean filled;
	public boolean isFilled() {
		return filled;
	}
	public PolygonShape()
	{
		this(true);
	}
	public PolygonShape(boolean fill)
	{
		super();
		this.filled = fill;
		
	}

}
