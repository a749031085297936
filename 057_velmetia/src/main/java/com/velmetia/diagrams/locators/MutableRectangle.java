package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Extension to standard Rectangle class that implements the MutableBounds interface and
 * allows setting x and y of the point as well as with and height of the rectangle
 *
 */
public class MutableRectangle extends Rectangle implements MutableBounds
{

	private static final long serialVersionUID = -7726653001269013068L;

	
	public MutableRectangle(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
	
	public void setLocation2(Point location)
	{
		// Only the point's coordinates are taken; width and height stay.
		setLocation(location);
	}
	
	/**
	 * This method can return a copy or a referenced point!!!!
	 */
	public Point getLocation2()
	{
		return getLocation();
	}

	public void setWidth2(int value)
	{
		// Changing the width keeps the current height, and the next setter keeps the current
		// width.
		setSize(value, getHeight());
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setHeight2(int value)
	{
		setSize(getWidth(), value);
	}
	
	public int getHeight()
	{
		return height;
	}
}
