package com.velmetia.obf.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * An image that, while the mouse hovers over it, is drawn as a raised (or sunken) button: the
 * highlight colour on its top and left edges, the shadow colour on its bottom and right edges.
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
		if (!hovered || shadowColor == null || highlightColor == null) {
			return;
		}
		Rectangle r = getBounds().getResized(-1, -1);
		graphics.setForegroundColor(raised ? highlightColor : shadowColor);
		graphics.drawLine(r.getTopLeft(), r.getTopRight());
		graphics.drawLine(r.getTopLeft(), r.getBottomLeft());
		graphics.setForegroundColor(raised ? shadowColor : highlightColor);
		graphics.drawLine(r.getBottomLeft(), r.getBottomRight());
		graphics.drawLine(r.getTopRight(), r.getBottomRight());
	}
}
