/*
 * Paints a sawtooth of 3-pixel-wide strokes across its bounds, overriding paint directly, with
 * antialiasing on.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Draws a zigzag line across the width of the figure.
 */
public class ZigzagLine extends Figure {
	
	private Color color;

	public ZigzagLine(Color color, int width) {
		this.color = (color != null) ? color : ColorConstants.black;
		this.setBounds(new Rectangle(0,0,width, 4));
		setOpaque(false);
	}

	public void paint(Graphics g) {
		g.pushState();
		g.setForegroundColor(color);
		// Follows the absolute zoom, truncated: 2.5 gives 2, below 1 gives 0.
		g.setLineWidth((int) g.getAbsoluteScale());
		g.setAntialias(SWT.ON);
		Rectangle bounds = getBounds().getCopy();
		
		int x=bounds.x;
		
		// Each pass draws one 6-pixel tooth, rising to the top at x+3 and back down; width 10
		// draws teeth at 0 and 6, ending at 12.
		while (x<bounds.x + bounds.width) {
			g.drawLine(x,bounds.y+bounds.height-1,x+3, bounds.y);			
			g.drawLine(x+3,bounds.y,x+6,bounds.y+bounds.height-1);
			x+=6;
		}
		
		g.popState();
	}

}
