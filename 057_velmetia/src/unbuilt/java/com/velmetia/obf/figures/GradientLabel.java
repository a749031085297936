/*
 * A label that paints a gradient behind its text, and that can switch its text to orange for
 * highlighting and back to a stored normal colour.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class GradientLabel extends Label implements HighlightableFigure {

	private boolean gradient = false;

	private Color normalColor;

	private Color fillColor;

	public GradientLabel() {

	}

	public GradientLabel(Image image) {
		super(image);

	}

	public GradientLabel(String s, Image image) {
		super(s, image);

	}

	public GradientLabel(String s) {
		super(s);

	}

	@Override
	protected void paintFigure(Graphics graphics) {
		// The gradient is painted on every call; the flag only chooses vertical (true) or
		// horizontal (false). Draw2d fills it from the foreground colour to the background colour.
		graphics.fillGradient(getBounds(), isGradient());
		super.paintFigure(graphics);
	}

	public boolean isGradient() {
		return gradient;
	}

	public void setGradient(boolean gradient) {
		if (this.gradient != gradient) {
			this.gradient = gradient;
			repaint();
		}
	}

	@Override
	public void resetColor() {
		// Restores the colour last given to setNormalColor, or null if none was ever given.
		this.setForegroundColor(getNormalColor());
	}

	@Override
	public void highlight() {
		this.setForegroundColor(ColorConstants.orange);

	}

	public void setNormalColor(Color c) {
		if (normalColor != c) {
			normalColor = c;
			setForegroundColor(normalColor);
		}
	}

	public Color getNormalColor() {
		return this.normalColor;
	}

	public void setFillColor(Color c) {
		if (fillColor != c) {
			fillColor = c;
			setBackgroundColor(fillColor);
		}
	}

	public Color getFillColor() {
		return this.fillColor;
	}

}
