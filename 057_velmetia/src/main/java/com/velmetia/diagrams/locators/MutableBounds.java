package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.geometry.Point;

/**
 * Provide some convenience methods for rectangles
 *
 */
public interface MutableBounds
{
	/**
	 * Sets the location.
	 * 
	 * @param location the new location
	 */
	public void setLocation2(Point location);
	
	/**
	 * Returns a modifiable point that can be changed.
	 * 
	 * @return a point object 
	 */
	public Point getLocation2();
	
	/**
	 * Sets the width.
	 * 
	 * @param width the new width
	 */
	public void setWidth2(int width);
	/**
	 * 
	 * @return the width
	 */
	public int getWidth();
	
	/**
	 * Sets the height.
	 * 
	 * @param height the new height
	 */
	public void setHeight2(int height);
	
	/**
	 * 
	 * @return the height
	 */
	public int getHeight();
	
}
