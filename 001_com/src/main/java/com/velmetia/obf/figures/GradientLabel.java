/*
 * A Label that fills its bounds with a Draw2D gradient before painting its text and icon. It turns
 * orange on highlight and goes back to its stored normal foreground on unhighlight.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Simple <code>Label</code> with settable foreground and background colors, 
 * painting a gradient background.
 */
public class GradientLabel extends Label implements HighlightableFigure {

	private boolean gradient = false;
	
	private Color normalForeground;
	
	private Color normalBackground;


	public GradientLabel() {
		super();
	}

	public GradientLabel(Image i) {
		super(i);
	}

	public GradientLabel(String s, Image i) {
		super(s, i);
	}

	public GradientLabel(String s) {
		super(s);
	}

	protected void paintFigure(Graphics graphics) {
		// The gradient is always painted; the flag only chooses vertical over horizontal direction
		// between the foreground and background colors.
		graphics.fillGradient(getBounds(), isGradient());
		super.paintFigure(graphics);
	}

	public boolean isGradient() {
		return gradient;
	}

	public void setGradient(boolean gradient) {
		if (this.gradient == gradient) {
			return;
		}
		this.gradient = gradient;
		repaint();
	}

	public void unhighlight() {
		this.setForegroundColor(getNormalForeground());
	}

	public void highlight() {
		this.setForegroundColor(ColorConstants.orange);
	}
	
	public void setNormalForeground(Color foreground) {
		// Compared by reference, so an equal but distinct Color still resets the foreground, while
		// the same instance returns early without undoing a current highlight.
		if (this.normalForeground == foreground) {
			return;
		}
		this.normalForeground = foreground;
		this.setForegroundColor(normalForeground);
	}

	public Color getNormalForeground() {
		return normalForeground;
	}

	public void setNormalBackground(Color background) {
		if (this.normalBackground == background) {
			return;
		}
		this.normalBackground = background;
		this.setBackgroundColor(normalBackground);
	}

	public Color getNormalBackground() {
		return normalBackground;
	}
}
