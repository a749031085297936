/*
 * Stand-in for org.eclipse.draw2d.RectangleFigure: the served Draw2D 3.2 class extends its own
 * Shape, which has no alpha, antialiasing or line dash, so the diagram editor's rectangles (the
 * licence overlay, shadows, highlights) need it on the Shape of these stand-ins. A filled and
 * outlined rectangle, as the 3.2 class draws it.
 */
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Rectangle;

public class RectangleFigure extends Shape {

	public RectangleFigure() {
	}

	@Override
	protected void fillShape(Graphics graphics) {
		graphics.fillRectangle(getBounds());
	}

	/** The outline lies inside the bounds: half the line width in from each side. */
	@Override
	protected void outlineShape(Graphics graphics) {
		Rectangle r = getBounds();
		int inset = Math.max(1, lineWidth);
		graphics.drawRectangle(r.x + lineWidth / 2, r.y + lineWidth / 2, r.width - inset, r.height - inset);
	}
}
