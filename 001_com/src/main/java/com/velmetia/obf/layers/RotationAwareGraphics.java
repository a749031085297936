/*
 * Scaling graphics wrapper that passes rotation straight to the wrapped graphics instead of
 * handling it in the scaling wrapper.
 */
package com.velmetia.obf.layers;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScaledGraphics;

public class RotationAwareGraphics extends ScaledGraphics {

	private final Graphics wrapped;

	public RotationAwareGraphics(Graphics wrapped) {
		super(wrapped);
		this.wrapped = wrapped;
	}

	@Override
	public void rotate(float degrees) {
		wrapped.rotate(degrees);
	}

}
