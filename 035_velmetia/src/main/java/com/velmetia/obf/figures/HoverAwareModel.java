package com.velmetia.obf.figures;

import org.eclipse.draw2d.IFigure;

/**
 * A figure that shows when the mouse hovers over it (the hover edit parts' figures).
 */
public interface HoverAwareModel extends IFigure {

	/** The mouse entered the figure. */
	void hoverEntered();

	/** The mouse left the figure. */
	void hoverExited();
}
