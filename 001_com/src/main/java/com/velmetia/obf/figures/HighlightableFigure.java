package com.velmetia.obf.figures;

import org.eclipse.draw2d.IFigure;

/**
 * provides ability to define highlightable behaviour
 */
public interface HighlightableFigure extends IFigure {

	/**
	 * high light figure
	 */
	public void highlight();
	
	/**
	 * un high light figure
	 */
	public void unhighlight();

}
