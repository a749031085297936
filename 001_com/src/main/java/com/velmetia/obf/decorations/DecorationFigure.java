package com.velmetia.obf.decorations;

import org.eclipse.draw2d.IFigure;

/**
 * A figure shown over the diagram, such as a handle, that is faded in and out by its alpha.
 */
public interface DecorationFigure extends IFigure {

	/**
	 * @param alpha from 0 (transparent) to 255 (opaque)
	 */
	void setAlpha(int alpha);
}
