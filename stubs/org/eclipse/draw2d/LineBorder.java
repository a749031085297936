/*
 * Stand-in for org.eclipse.draw2d.LineBorder (Draw2D): the served 3.2 jar has no line style on this
 * border (constructor with a style, getStyle, setStyle), which the class diagram figures use. Same
 * members as the 3.2 class otherwise.
 */
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Color;

public class LineBorder extends AbstractBorder {

	private int width = 1;
	private Color color;
	private int style = Graphics.LINE_SOLID;

	public LineBorder(Color color, int width, int style) {
		setColor(color);
		setWidth(width);
		setStyle(style);
	}

	public LineBorder(Color color, int width) {
		this(color, width, Graphics.LINE_SOLID);
	}

	public LineBorder(Color color) {
		this(color, 1);
	}

	public LineBorder(int width) {
		this(null, width);
	}

	public LineBorder() {
		this(null, 1);
	}

	public Color getColor() {
		return color;
	}

	public int getWidth() {
		return width;
	}

	public int getStyle() {
		return style;
	}

	public Insets getInsets(IFigure figure) {
		return new Insets(getWidth());
	}

	public boolean isOpaque() {
		return true;
	}

	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		tempRect.setBounds(getPaintRectangle(figure, insets));
		// An odd width is drawn centred on the pixel grid, so the rectangle loses one pixel.
		if (getWidth() % 2 == 1) {
			tempRect.width--;
			tempRect.height--;
		}
		tempRect.shrink(getWidth() / 2, getWidth() / 2);
		graphics.setLineWidth(getWidth());
		graphics.setLineStyle(getStyle());
		if (getColor() != null) {
			graphics.setForegroundColor(getColor());
		}
		graphics.drawRectangle(tempRect);
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setStyle(int style) {
		this.style = style;
	}
}
