package com.velmetia.obf.base;

import org.eclipse.draw2d.Figure;

/**
 * A figure whose children go into a content figure that its subclass builds on first use.
 */
public abstract class ContentPaneFigure extends Figure {

	/** The content figure, null until getContentFigure builds it. */
	protected Figure contentFigure;

	/**
	 * @return the figure that holds this figure's contents, built on the first call
	 */
	public abstract Figure getContentFigure();
}
