package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * The Class SeparatorBorder. Simple class to construct a border. You don't have
 * to have insets at every side. This class could be useful if you have figures
 * where you want to separate sections in one figure by using lines on top
 */
public class SeparatorBorder extends AbstractBorder {

	/** The insets for each side. */
	private final Insets insets;

	/** The color for the border. */
	private final Color color;

	/**
	 * Instantiates a new separator border.
	 * 
	 * @param insets
	 *            the insets
	 * @param color
	 *            the color
	 */
	public SeparatorBorder(Insets insets, Color color) {
		super();
		this.color = color;
		this.insets = insets;
	}

	/**
	 * {@inheritDoc}
	 */
	public Insets getInsets(IFigure figure) {
		// A copy is returned so callers cannot change this border's insets.
		return new Insets(insets);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(IFigure figure, Graphics g, Insets rect) {
		Insets copy = new Insets(rect);
		// Cropping the bottom by the inset once more lifts the bottom line inside the figure. With
		// insets (0, 0, 1, 0), a 1-pixel line is drawn just above the bottom edge.
		copy.bottom += insets.bottom;
		Rectangle area = getPaintRectangle(figure, copy);

		g.setForegroundColor(color);

		// Each side's inset is used as its line width. A zero inset draws nothing on that side.
		if (insets.top > 0) {
			g.setLineWidth(insets.top);
			g
					.drawLine(area.getTopLeft(), area.getTopRight());
		}

		if (insets.bottom > 0) {
			g.setLineWidth(insets.bottom);
			g.drawLine(area.getBottomLeft(), area
					.getBottomRight());
		}
	}

}
