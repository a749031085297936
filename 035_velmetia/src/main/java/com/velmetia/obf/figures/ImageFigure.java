package com.velmetia.obf.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * An image drawn as a tool button: raised, it has a highlight on its top and left edges and a
 * shadow on its bottom and right edges; while the mouse is over it the two swap, so the button
 * looks pressed.
 */
public class ImageFigure extends org.eclipse.draw2d.ImageFigure implements HoverAwareModel {

	private boolean raised;

	private boolean hovered;

	private Color shadowColor;

	private Color highlightColor;

	public ImageFigure(Image image) {
		super(image);
	}

	public void setRaised(boolean raised) {
		this.raised = raised;
		repaint();
	}

	public void setShadowColor(Color shadowColor) {
		this.shadowColor = shadowColor;
	}

	public void setHighlightColor(Color highlightColor) {
		this.highlightColor = highlightColor;
	}

	public void hoverEntered() {
		hovered = true;
		repaint();
	}

	public void hoverExited() {
		hovered = false;
		repaint();
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);
		if (!raised || shadowColor == null || highlightColor == null) {
			return;
		}
		// just inside the outermost pixel, where a line border may be drawn
		Rectangle r = getBounds().getCopy().shrink(1, 1).resize(-1, -1);
		graphics.setForegroundColor(hovered ? shadowColor : highlightColor);
		graphics.drawLine(r.getTopLeft(), r.getTopRight());
		graphics.drawLine(r.getTopLeft(), r.getBottomLeft());
		graphics.setForegroundColor(hovered ? highlightColor : shadowColor);
		graphics.drawLine(r.getBottomLeft(), r.getBottomRight());
		graphics.drawLine(r.getTopRight(), r.getBottomRight());
	}
}
