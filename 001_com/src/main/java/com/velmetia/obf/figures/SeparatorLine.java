/*
 * A solid bar used as a separator, 1 pixel thick, black and horizontal by default. Its preferred
 * size fixes only the thickness, with -1 leaving the other dimension to the layout. Painting fills
 * the whole bounds with the color set later, or the constructor's color when none is set.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

public class SeparatorLine extends Figure {
	
	private final int width;
	private final Color defaultColor;
	private Color color;
	private final boolean isHorizontal;
	
	public SeparatorLine() {
		this(1);
	}
	
	public SeparatorLine(int width) {
		this(width, ColorConstants.black);
	}
	
	public SeparatorLine(int width, Color color) {
		this(width, color, true);
	}
	
	public SeparatorLine(int width, Color color, boolean isHorizontal) {
		this.width = width;
		this.defaultColor = color;
		this.isHorizontal = isHorizontal;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// For example, width 2 and horizontal gives (-1, 2), a 2-pixel-high bar as long as the
		// layout allows.
		return 	isHorizontal ?
					new Dimension(-1, width) :
					new Dimension(width, -1);
	}
   
   protected void paintFigure(Graphics graphics) {
      // Pushing and popping state keeps the background change from leaking into later painting.
      graphics.pushState();
      // Passing null to setColor falls back to the constructor's color.
      graphics.setBackgroundColor(color != null ? color : defaultColor);
      graphics.fillRectangle(getBounds());
      graphics.popState();
   }

	public void setColor(Color color) {
		// Repainting happens only on a real change of color.
		if (this.color != color) {
			this.color = color;
			repaint();
		}
	}

	public Color getColor() {
		return color;
	}
}
