/*
 * Wraps a Graphics for zoomed painting but passes rotate calls, with their unscaled degrees,
 * straight to the wrapped Graphics.
 */
package com.velmetia.diagrams.layers;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScaledGraphics;

public class RotatableScaledGraphics extends ScaledGraphics {

	private final Graphics graphics;

	public RotatableScaledGraphics(
			Graphics graphics) {
		super(graphics);
		this.graphics = graphics;
	}
	
	@Override
	public void rotate(float degrees) {
		graphics.rotate(degrees);
	}
	
}
