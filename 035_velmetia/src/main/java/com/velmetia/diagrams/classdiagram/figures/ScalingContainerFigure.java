package com.velmetia.diagrams.classdiagram.figures;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;

public class ScalingContainerFigure extends Figure {

	public ScalingContainerFigure() {
		setLayoutManager(new XYLayout());
		setOpaque(false);
	}

	/**
	 * Contains the point only if one of the children contains it.
	 * 
	 * @see Figure#containsPoint(int x, int y)
	 */
	public boolean containsPoint(int x, int y) {
		// Empty areas between children do not count as hits, so clicks there reach figures below.
		for (Iterator iter = getChildren().iterator(); iter.hasNext();) {
			if (((Figure) iter.next()).containsPoint(x, y))
				return true;
		}
		return false;
	}

	/**
	 * Scales the children's constraints by the change in size.
	 * 
	 * @see Figure#setBounds(Rectangle rect)
	 */
	public void setBounds(Rectangle rect) {
		// getBounds can return the live rectangle that super.setBounds overwrites, so width and
		// height are copied first.
		Rectangle oldBounds = getBounds();
		double oldW = (double) oldBounds.width;
		double oldH = (double) oldBounds.height;

		super.setBounds(rect);

		double ratio_widht = 1.0;

		// A zero old size, as on the first layout, keeps the ratio at 1 and avoids dividing by
		// zero.
		if (oldW > 0)
			ratio_widht = ((double) rect.width / oldW);
		double ratio_height = 1.0;

		if (oldH > 0)
			ratio_height = ((double) rect.height / oldH);

		if (ratio_widht != 1.0 || ratio_height != 1.0) {
			List children = getChildren();
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				Figure child = (Figure) iter.next();
				// Constraints are scaled in place. Growing from 100 to 150 wide gives ratio 1.5,
				// so x 20 width 40 becomes x 30 width 60; the int cast truncates, so 15 becomes 22
				// and errors add up across resizes.
				Rectangle rt = (Rectangle) getLayoutManager().getConstraint(
						child);
				rt.x = (int) ((double) rt.x * ratio_widht);
				rt.y = (int) ((double) rt.y * ratio_height);
				rt.width = (int) ((double) rt.width * ratio_widht);
				rt.height = (int) ((double) rt.height * ratio_height);
			}
		}
	}

	/**
	 * Paints the children clipped to the bounds expanded by 10 pixels.
	 * 
	 * @see Figure#paintChildren(Graphics)
	 */
	protected void paintChildren(Graphics graphics) {
		// Children reaching up to 10 pixels past the bounds are still painted.
		graphics.setClip(new Rectangle(getBounds()).expand(10, 10));
		graphics.pushState();
		super.paintChildren(graphics);
		graphics.popState();
		graphics.restoreState();
	}

}
