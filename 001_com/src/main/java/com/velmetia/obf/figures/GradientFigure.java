/*
 * A plain figure that paints a two-color gradient when both colors are set and a solid fill when
 * either is missing, in both cases only while opaque. After the fill, a border that implements
 * AbstractBackground is painted over the figure. The line color, width and style setters edit the
 * border itself. They unwrap a CompoundBorder to its outer border and act only on LineBorder or
 * SideLineBorder; other border types are ignored.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class GradientFigure extends Figure implements StyledFigure
{

	private Color gradientStart;

	private Color gradientEnd;	

	/**
	 * Defaults to vertical, unlike GradientRectangleFigure, whose flag starts false.
	 */
	private boolean gradientVertical = true;


	/**
	 * @see org.eclipse.draw2d.Figure#paintFigure(org.eclipse.draw2d.Graphics)
	 */
	@Override
	protected void paintFigure(Graphics graphics)
	{
		Rectangle r = getBounds();

		if (isOpaque())
		{
			// Both colors are required; with only one set, the figure falls back to a solid fill
			// with its background color.
			if (getGradientFromColor() != null && getGradientToColor() != null) 
			{
				// Saving and restoring the graphics state keeps the gradient colors from leaking
				// into later border or child painting.
				graphics.pushState();
				graphics.setForegroundColor(this.getGradientFromColor());
				graphics.setBackgroundColor(this.getGradientToColor());
				// The gradient covers the full bounds, including the border area.
				graphics.fillGradient(this.getBounds(), this
						.isGradientVertical());
				graphics.popState();
			} 
			else
			{
				graphics.fillRectangle(r);
			}
		}

		if (getBorder() instanceof AbstractBackground)
		{
			((AbstractBackground) getBorder())
					.paintBackground(this, graphics, NO_INSETS);
		}

	}

	@Override
	public void setGradientFromColor(Color color)
	{
		// Compares references, so passing the same Color object causes no repaint.
		if (this.gradientStart != color)
		{
			this.gradientStart = color;
			repaint();
		}
	}

	@Override
	public Color getGradientFromColor()
	{
		return this.gradientStart;
	}

	@Override
	public boolean isGradientVertical()
	{
		return gradientVertical;
	}

	@Override
	public void setGradientVertical(boolean vertical)
	{
		if (this.gradientVertical != vertical)
		{
			this.gradientVertical = vertical;
			repaint();
		}
	}

	@Override
	public Color getBorderColor() 
	{
		Color borderColor = null;
		// Example: a CompoundBorder whose outer border is a red LineBorder yields red; any other
		// border gives null.
		Border border = getLineBorder();
        if (border instanceof LineBorder)
            borderColor = ((LineBorder)border).getColor();
        else if (border instanceof SideLineBorder)
        	borderColor = ((SideLineBorder)border).getColor();
		return borderColor;
	}

	@Override
	public void setBorderColor(Color color) 
	{
		Border border = getLineBorder();
        if (border instanceof LineBorder)
            ((LineBorder)border).setColor(color);
        else if (border instanceof SideLineBorder)
        	((SideLineBorder)border).setColor(color);
        // A repaint is requested even when the border type is not supported.
        repaint();
	}

	@Override
	public int getLineWidth() 
	{
		
		Border border = getLineBorder();
		int lineWidth = 0;
		if (border != null)
		{
			// Any border counts here, unlike the setters; the width is read from its left inset,
			// so a LineBorder of width 2 gives 2.
			Insets insets = border.getInsets(this);
			lineWidth =  insets != null ? insets.left : 0;
		}
		return lineWidth;
	}

	/**
	 * Unwraps only one level of CompoundBorder.
	 */
	private Border getLineBorder() {
		Border border = getBorder();
		
		if (border instanceof CompoundBorder)
			border = ((CompoundBorder) border).getOuterBorder();

		return border;
	}

	@Override
	public void setLineWidth(int width) 
	{
		Border border = getLineBorder();
		// Only the border changes; unlike setBorderColor, no repaint is requested.
		if (border instanceof LineBorder)
            ((LineBorder)border).setWidth(width);
		else if (border instanceof SideLineBorder)
        	((SideLineBorder)border).setWidth(width);
	}

	@Override
	public int getLineStyle() 
	{
		Border border = getLineBorder();
		if (border instanceof LineBorder)
			return ((LineBorder)border).getStyle();
		else if (border instanceof SideLineBorder)
        	return ((SideLineBorder)border).getStyle();
		// 0 when the border is neither a LineBorder nor a SideLineBorder.
		return 0;
	}

	@Override
	public void setLineStyle(int style) 
	{
		Border border = getLineBorder();
		if (border instanceof LineBorder)
            ((LineBorder)border).setStyle(style);
		else if (border instanceof SideLineBorder)
        	((SideLineBorder)border).setStyle(style);
	}

	@Override
	public void setGradientToColor(Color color) 
	{
		if (this.gradientEnd != color)
		{
			this.gradientEnd = color;
			repaint();
		}
	}
	
	@Override
	public Color getGradientToColor() 
	{
		return this.gradientEnd;
	}

}
