/*
 * Draws the outline of a UML package for a PackageFigure: a tab at the upper left above a
 * rectangular body, built from the bounds of its tab figure and body compartment. Any other figure
 * gets an ordinary line border. Each edge is shifted inward by half the line width so the stroke
 * stays inside the shape. The graphics state is pushed before drawing and popped afterwards.
 */
package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class PackageBorder extends LineBorder {
	
	public PackageBorder() {
		super();
	}

	public PackageBorder(Color color, int width, int lineStyle) {
		super(color, width, lineStyle);
	}

	public PackageBorder(Color color, int width) {
		super(color, width);
	}

	public PackageBorder(Color color) {
		super(color);
	}

	public PackageBorder(int width) {
		super(width);
	}

	@Override
	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		if (!(figure instanceof PackageFigure)) {
			super.paint(figure, graphics, insets);
			return;
		}
		PackageFigure packageFigure = (PackageFigure) figure;
		
		Rectangle tabBounds = packageFigure.getTabFigure().getBounds();
		Rectangle bounds = ((IFigure) packageFigure.getBodyCompartment()).getBounds();
		
		int width = getWidth();
		// An odd width moves the bottom and right edges one more pixel in. Example: width 3 gives
		// width / 2 = 1 plus 1, so the bottom line sits 2 pixels above the body's bottom and its
		// 3-pixel stroke ends inside the body.
		int odd = width % 2 == 1 ? 1 : 0;

		Point p1 = null;
		Point p2 = null;

		
		graphics.pushState();
		graphics.setForegroundColor(getColor());
		graphics.setLineWidth(width);
		graphics.setLineStyle(getStyle());
		
		// Draw left
		graphics.drawLine(tabBounds.getLocation().translate(width / 2, 0), bounds.getBottomLeft().translate(width / 2, 0));
		
		// Draw bottom
		p1 = bounds.getBottomLeft().translate(0, -width / 2);
		p2 = bounds.getBottomRight().translate(0, -width / 2);
		if (odd != 0) {
			p1.translate(0, -1);
			p2.translate(0, -1);
		}
		graphics.drawLine(p1, p2);
		
		// Draw right
		p1 = bounds.getTopRight().translate(-width / 2, 0);
		p2 = bounds.getBottomRight().translate(-width / 2, 0);
		if (odd != 0) {
			p1.translate(-1, 0);
			p2.translate(-1, 0);
		}
		graphics.drawLine(p1, p2);
		
		// Draw top
		graphics.drawLine(new Point(tabBounds.getRight().x - width, bounds.y), new Point(bounds.getRight().x, bounds.y));
		
		// Draw tab right
		p1 = tabBounds.getTopRight().translate(-width / 2, 0);
		p2 = tabBounds.getBottomRight().translate(-width / 2, 0);
		if (odd != 0) {
			p1.translate(-1, 0);
			p2.translate(-1, 0);
		}
		graphics.drawLine(p1, p2);
		
		// Draw tab top
		graphics.drawLine(tabBounds.getLocation().translate(0, width / 2), tabBounds.getTopRight().translate(0, width / 2));
		graphics.popState();
		
	}

}
