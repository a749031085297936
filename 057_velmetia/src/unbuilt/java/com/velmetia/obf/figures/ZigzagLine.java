/*
 * Draws a zigzag 4 pixels high across a fixed width, in the given colour, or black when the colour
 * is null.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class ZigzagLine extends Figure {

	private Color color;

	public ZigzagLine(Color color, int width) {
		this.color = color == null ? ColorConstants.black : color;

		setBounds(new Rectangle(0, 0, width, 4));

		setOpaque(false);
	}

	/**
	 * This overrides paint itself, so the figure paints no border and no children.
	 */
	@Override
	public void paint(Graphics g) {
		g.pushState();


		g.setForegroundColor(color);
		// line width follows the absolute scale of the graphics
		g.setLineWidthFloat((float) g.getAbsoluteScale());
		g.setAntialias(SWT.ON);

		Rectangle bounds = getBounds().getCopy();
		// Each 6-pixel step draws a stroke up and a stroke down; with x=0 and height 4, the first
		// step runs from (0,3) to (3,0) to (6,3).
		for (int x = bounds.x; x < bounds.x + bounds.width; x += 6) {
			g.drawLine(x, bounds.y + bounds.height - 1, x + 3, bounds.y);
			g.drawLine(x + 3, bounds.y, x + 6, bounds.y + bounds.height - 1);
		}

		g.popState();
	}

}
