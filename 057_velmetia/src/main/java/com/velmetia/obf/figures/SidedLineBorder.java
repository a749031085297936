package com.velmetia.obf.figures;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * A line border that draws a line on each side whose inset is greater than zero.
 */
public class SidedLineBorder extends AbstractBorder {

	private Insets insets;
	private int lineStyle;
	private Color color;

	public SidedLineBorder(int width) {
		this(width, width, width, width, ColorConstants.black, Graphics.LINE_SOLID);
	}

	/**
	 * Arguments are in Insets order: top, left, bottom, right.
	 */
	public SidedLineBorder(int i, int j, int k, int l) {
		this(i, j, k, l, ColorConstants.black, Graphics.LINE_SOLID);
	}

	public SidedLineBorder(int i, int j, int k, int l, Color c) {
		this(i, j, k, l, c, Graphics.LINE_SOLID);
	}

	public SidedLineBorder(int i, int j, int k, int l, Color c, int style) {
		this.insets = new Insets(i, j, k, l);
		setLineStyle(style);
		setColor(c);
	}

	@Override
	public Insets getInsets(IFigure figure) {
		// Returns the stored instance, so callers that change it change this border.
		return insets;
	}

	public void setAllInsets(int i) {
		this.insets = new Insets(i);
	}

	@Override
	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		// With a null color the graphics' current foreground is used.
		if (getColor() != null) {
			graphics.setForegroundColor(getColor());
		}
		graphics.setLineStyle(getLineStyle());
		Rectangle r = figure.getBounds();

		// top line
		Point baseJ = null;
		Point baseK = null;
		// Each line is centred within its inset. For example, top 4 draws at y+2 with width 4,
		// covering y to y+3.
		if (this.insets.top > 0) {
			graphics.setLineWidth(this.insets.top);
			baseJ = r.getLocation().translate(0, this.insets.top / 2);
			baseK = r.getTopRight().translate(0, this.insets.top / 2);
			graphics.drawLine(baseJ, baseK);
		}

		// bottom line
		if (this.insets.bottom > 0) {
			graphics.setLineWidth(this.insets.bottom);
			baseJ = r.getBottomLeft().translate(0, -this.insets.bottom / 2);
			baseK = r.getBottomRight().translate(0, -this.insets.bottom / 2);
			// if insets.bottom is uneven the line will not be drawn properly
			// (as a result of the line with can be halved)
			// this is adjusted here
			if (this.insets.bottom % 2 == 1) {
				baseJ.translate(0, -1);
				baseK.translate(0, -1);
			}
			graphics.drawLine(baseJ, baseK);
		}

		// left line
		if (this.insets.left > 0) {
			graphics.setLineWidth(this.insets.left);
			baseJ = r.getLocation().translate(this.insets.left / 2, 0);
			baseK = r.getBottomLeft().translate(this.insets.left / 2, 0);
			graphics.drawLine(baseJ, baseK);
		}

		// right line
		if (this.insets.right > 0) {
			graphics.setLineWidth(this.insets.right);
			baseJ = r.getTopRight().translate(-this.insets.right / 2, 0);
			baseK = r.getBottomRight().translate(-this.insets.right / 2, 0);
			// if insets.right is uneven the line will not be drawn properly
			// (as a result of the line with can be halved)
			// this is adjusted here
			if (this.insets.right % 2 == 1) {
				baseJ.translate(-1, 0);
				baseK.translate(-1, 0);
			}
			graphics.drawLine(baseJ, baseK);
		}
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
	
	public void setInsets(Insets insets) {
		this.insets = insets;
	}

}
