package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

/**
 * Solid bar of fixed thickness that fills its whole bounds.
 */
public class BarFigure extends Figure
{
	private final int thickness;
	private final Color defaultColor;
	private Color fillColor;
	private final boolean horizontal;
	
	/**
	 * Create a black horizontal line one pixel thick.
	 */
	public BarFigure()
	{
		this(1); //one pixel thick
	}
	
	/**
	 * Create a line, default set as black
	 * @param thickness - thickness of the line
	 */
	public BarFigure(int thickness)
	{
		this(thickness, ColorConstants.black);
	}
	
	/**
	 * Create a line figure with a given thickness and color
	 * @param thickness - thickness of the line
	 * @param defaultColor - the default fill color
	 */
	public BarFigure(int thickness, Color defaultColor)
	{
		this(thickness, defaultColor, true);
	}
	
	public BarFigure(int thickness, Color defaultColor, boolean horizontal) 
	{
		this.thickness = thickness;
		this.defaultColor = defaultColor;
		this.horizontal = horizontal;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) 
	{
		// -1 leaves the length to the layout, so only the thickness is requested. For example,
		// thickness 3 horizontal gives (-1, 3).
		return horizontal ? new Dimension(-1, thickness) : new Dimension(thickness, -1);
	}
	
	@Override
	protected void paintFigure(Graphics graphics) 
	{
		graphics.pushState();
		// A null fill colour falls back to the default colour.
		graphics.setBackgroundColor(fillColor != null ? fillColor : defaultColor);
		graphics.fillRectangle(getBounds());
		graphics.popState();
	}
	
	public void setFillColor(Color color)
	{
		// Identity comparison, so setting the same instance again does not repaint.
		if (fillColor != color)
		{
			fillColor = color;
			repaint();
		}
	}
	
	public Color getFillColor()
	{
		return fillColor;
	}
}
