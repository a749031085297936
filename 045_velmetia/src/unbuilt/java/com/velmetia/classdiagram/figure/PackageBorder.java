/*
 * Line border that traces a folder outline when it paints a PackageFigure: the left edge from the
 * tab's top left down to the frame's bottom left, the frame's bottom and right edges, the frame's
 * top edge to the right of the tab, and the tab's right and top edges. Any other figure gets the
 * plain LineBorder painting. Lines are offset by half the line width so they sit inside the
 * bounds.
 */
package com.velmetia.classdiagram.figure;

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

	public PackageBorder(Color color, int width, int style) {
		super(color, width, style);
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

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.draw2d.Border#paint(org.eclipse.draw2d.IFigure,
	 *      org.eclipse.draw2d.Graphics, org.eclipse.draw2d.geometry.Insets)
	 */
	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		if (figure instanceof PackageFigure) {
			PackageFigure pf = (PackageFigure) figure;
			Rectangle tabBounds = pf.getTabFigure().getBounds();
			Rectangle contentBounds = pf.getContentFrame().getBounds();
			int width = getWidth();
			// With an odd width the bottom and right lines shift one more pixel inward; for
			// example width 3 moves them 2 pixels in, while width 2 moves them 1.
			boolean oddWidth = (width % 2) == 1;
			int addX = 0;
			int addY = 0;
			if (oddWidth) {
				addX = 1;
				addY = 1;
			}
			// The graphics state is pushed so that the colour, width and style set here do not
			// leak into later painting; popState restores them.
			graphics.pushState();
			graphics.setForegroundColor(getColor());
			graphics.setLineWidth(width);
			graphics.setLineStyle(getStyle());

			graphics.drawLine(tabBounds.getLocation().translate(width / 2, 0),
				contentBounds.getBottomLeft().translate(width / 2, 0));

			Point firstPoint = contentBounds.getBottomLeft().translate(0, (-width / 2));
			Point secondPoint = contentBounds.getBottomRight().translate(
				0,
				(-width / 2));

			if (addY != 0) {
				firstPoint.translate(0, -1);
				secondPoint.translate(0, -1);
			}
			graphics.drawLine(firstPoint, secondPoint);

			firstPoint = contentBounds.getTopRight().translate(-width / 2, 0);
			secondPoint = contentBounds.getBottomRight().translate(-width / 2, 0);
			if (addX != 0) {
				firstPoint.translate(-1, 0);
				secondPoint.translate(-1, 0);
			}
			graphics.drawLine(firstPoint, secondPoint);

			// tabBounds X contentBounds
			graphics.drawLine(new Point(tabBounds.getRight().x - width, contentBounds.y),
				new Point(contentBounds.getRight().x, contentBounds.y));
			firstPoint = tabBounds.getTopRight().translate(-width / 2, 0);
			secondPoint = tabBounds.getBottomRight().translate(-width / 2, 0);
			if (addX != 0) {
				firstPoint.translate(-1, 0);
				secondPoint.translate(-1, 0);
			}
			graphics.drawLine(firstPoint, secondPoint);

			graphics.drawLine(tabBounds.getLocation().translate(0, width / 2),
				tabBounds.getTopRight().translate(0, width / 2));
			graphics.popState();
		} else {
			super.paint(figure, graphics, insets);
		}
	}

}
