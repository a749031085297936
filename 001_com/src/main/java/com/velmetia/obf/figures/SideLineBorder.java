package com.velmetia.obf.figures;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Border for drawing lines on each side of a rectangle. 
 */

public class SideLineBorder extends AbstractBorder {
	
	private int style;
	private Color color;
	private Insets insets;

	/**
	 * Constructs a black, solid border with the provided <code>width</code> on all sides.
	 * 
	 * @param width the width of the border
	 */

	public SideLineBorder(int width) {
		this(width, width, width, width, ColorConstants.black);
	}
	
	/**
	 * all sides different widths, black color
	 * @see #SideLineBorder(int, int, int, int, Color)
	 */
	public SideLineBorder(int top, int left, int bottom, int right) {
		this(top, left, bottom, right, ColorConstants.black);
	}
	
	/**
	 * @see #SideLineBorder(int, int, int, int, Color, int)
	 */
	public SideLineBorder(int top, int left, int bottom, int right, Color color) {
		this(top, left, bottom, right, color, SWT.LINE_SOLID);
	}

	/**
	 * Constructs a Border of the provided side widths, color and style.
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 * @param color
	 * @param style
	 */
	
	public SideLineBorder(int top, int left, int bottom, int right,Color color, int style) {
		this.insets = new Insets(top, left, bottom, right);
		setStyle(style);
		setColor(color);
	}

	/**
	 * Returns the insets, which are the line widths of each side.
	 * 
	 * @see org.eclipse.draw2d.Border#getInsets(IFigure)
	 */

	public Insets getInsets(IFigure figure) {
			// Returns the stored Insets object itself. Changing it changes every side width of
			// this border.
			return insets;
	}

	/**
	 * Sets the width of all sides to the provided width.
	 * 
	 * @param width width of the border
	 */
	public void setWidth(int width) {
		// All four sides get the same width.
		insets = new Insets(width);
	}

	/**
	 * Paints a line on each side whose inset is positive, as wide as that inset.
	 * 
	 * @see Border#paint(IFigure,Graphics,Insets)
	 */
	public void paint(IFigure figure, Graphics graphics, Insets padding) {
		// A null color leaves the Graphics' current foreground in place.
		if (getColor() != null) {
			graphics.setForegroundColor(getColor());
		}
		graphics.setLineStyle(getStyle());

		Rectangle r = figure.getBounds();
		
		Point p1 = null;
		Point p2 = null;
		
		if (insets.top > 0) {
			graphics.setLineWidth(insets.top);			
			// A line is centered on its path, so shifting by half the width keeps it inside the
			// edge. Example: top 4 is drawn at y+2.
			p1 = r.getLocation().translate(0,insets.top/2);
			p2 = r.getTopRight().translate(0,insets.top/2);			
			graphics.drawLine(p1, p2);
		}
		
		if (insets.bottom > 0) {
			graphics.setLineWidth(insets.bottom);
			// The bottom and right edges of the bounds lie just outside the figure.
			p1 = r.getBottomLeft().translate(0,-insets.bottom/2);
			p2 = r.getBottomRight().translate(0,-insets.bottom/2);
			
			// odd widths are moved one pixel inwards
			if (insets.bottom%2 == 1) {
				p1.translate(0, -1);
				p2.translate(0, -1);
			}
			
			graphics.drawLine(p1, p2);
		}

		if (insets.left > 0) {
			graphics.setLineWidth(insets.left);
			p1 = r.getLocation().translate(insets.left/2,0);
			p2 = r.getBottomLeft().translate(insets.left/2,0);
			graphics.drawLine(p1,p2);
		}

		if (insets.right > 0) {			
			graphics.setLineWidth(insets.right);
			p1 = r.getTopRight().translate(-insets.right/2,0);
			p2 = r.getBottomRight().translate(-insets.right/2,0);
			
			// Same odd-width correction as the bottom side.
			if (insets.right%2 == 1) {
				p1.translate(-1, 0);
				p2.translate(-1, 0);
			}
			graphics.drawLine(p1, p2);
		}

	}

	/**
	 * The <code>LineStyle</code>. Suggested constants are defined in {@link org.eclipse.swt.SWT}.
	 * 
	 * @return The SWT style of the line
	 */

	public int getStyle() {
		return style;
	}

	/**
	 * Sets the <code>LineStyle</code>. Suggested constants are defined in
	 * {@link org.eclipse.swt.SWT}.
	 * 
	 * @param s The Line Style
	 */

	public void setStyle(int s) {
		style = s;
	}

	/**
	 * Returns the <code>Color</code> of this border.
	 * 
	 * @return The Color of this border's border
	 */

	public Color getColor() {
		return color;
	}

	/**
	 * Sets the <code>Color</code> of this border.
	 * 
	 * @param c The color
	 */

	public void setColor(Color c) {
		color = c;
	}
	
	/**
	 * paint() reads the fields of this object, so it must not be null.
	 */
	public void setInsets(Insets insets) {
		this.insets = insets;
	}
} /* end of class SideLineBorder */
