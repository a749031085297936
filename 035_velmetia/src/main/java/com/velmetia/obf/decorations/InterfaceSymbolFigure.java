/*
 * Draws a white-filled circle, 16 pixels across by default, crossed by a vertical and a horizontal
 * line through its center. Each line stops offset pixels short of the client area edge, 4 by
 * default. Changing the offset or antialiasing triggers a repaint, and changing the diameter
 * resizes the figure.
 */
package com.velmetia.obf.decorations;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

public class InterfaceSymbolFigure extends Ellipse {

	private int offset = 4;
	private int diameter = 16;
	private boolean antialiased = false;

	public InterfaceSymbolFigure() {
		setSize(diameter, diameter);
		setFill(true);
		setBackgroundColor(ColorConstants.white);
	}

	public int getDiameter() {
		return diameter;
	}

	/**
	 * The argument is used as the full width and height, not half of it.
	 */
	public void setDiameter(int radius) {
		if (diameter != radius) {
			diameter = radius;
			setSize(diameter, diameter);
		}
	}

	public int getRadius() {
		// Uses integer division, so a diameter of 15 gives 7.
		return getDiameter() / 2;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		if (this.offset != offset) {
			this.offset = offset;
			repaint();
		}
	}

	public boolean isAntialiased() {
		return antialiased;
	}

	public void setAntialiased(boolean antialiased) {
		if (this.antialiased != antialiased) {
			this.antialiased = antialiased;
			repaint();
		}
	}

	public void paint(Graphics graphics) {
		// Set before super.paint so that the circle outline is antialiased too.
		graphics.setAntialias(isAntialiased() ? SWT.ON : SWT.OFF);

		super.paint(graphics);

		Rectangle r = getClientArea().getCopy();

		Point p1 = r.getTop();
		Point p2 = r.getBottom();

		// For a 16x16 client area at (0,0), top is (8,0) and bottom is (8,16), so with offset 4
		// the line runs from (8,4) to (8,12).
		graphics.drawLine(p1.x, p1.y + offset, p2.x, p2.y - offset);

		p1 = r.getLeft();
		p2 = r.getRight();

		graphics.drawLine(p1.x + offset, p1.y, p2.x - offset, p2.y);
	}
}
