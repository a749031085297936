/*
 * A rounded rectangle that keeps a figure passed at construction and paints its client area with
 * the default behaviour.
 */
package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;

public class RoundedClientFigure extends RoundedRectangle {

	private final IFigure childFigure;

	public RoundedClientFigure(IFigure childFigure) {
		this.childFigure = childFigure;
	}

	protected void paintClientArea(Graphics graphics) {
		super.paintClientArea(graphics);
	}

}
