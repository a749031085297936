/*
 * A figure that can switch to a highlight colour and back.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.IFigure;

public interface HighlightableFigure extends IFigure {

	public abstract void highlight();

	public abstract void resetColor();

}
