package com.velmetia.obf.figures;

import org.eclipse.draw2d.IFigure;

/**
 * A figure that shows whether the mouse is over it; the hover edit parts tell it when the mouse
 * enters and leaves.
 */
public interface HoverAwareModel extends IFigure {

	void hoverEntered();

	void hoverExited();
}
