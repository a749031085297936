/*
 * Converts an edit part's figure bounds into the util Rectangle type. getBounds copies the
 * figure's bounds and uses its preferred size when no width or height is allocated. toBounds then
 * copies the four fields into a rectangle created by UtilFactory.
 */
package com.velmetia.diagrams.layout;

import com.velmetia.diagrams.util.UtilFactory;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Utility only
 */
public class EditPartBounds {

	/**
	 * @param includeChildren
	 *            Not used.
	 */
	public static com.velmetia.diagrams.util.Rectangle getBounds(GraphicalEditPart editPart, boolean includeChildren) {
		Rectangle newPartBounds;
		IFigure editFigure = editPart.getFigure();
		newPartBounds = editFigure.getBounds().getCopy();

		// if not allocated, we take the preferred size of the figure.
		if (newPartBounds.width <= 0 || newPartBounds.height <= 0) {
			// Keeps the location and takes only the size: bounds (10,20,0,0) with a preferred size
			// of 80x30 become (10,20,80,30).
			newPartBounds = new Rectangle(newPartBounds.getLocation(), editFigure.getPreferredSize());
		}
		return toBounds(newPartBounds);
	}

	public static com.velmetia.diagrams.util.Rectangle toBounds(Rectangle rectangle) {
		com.velmetia.diagrams.util.Rectangle newPartBounds = UtilFactory.eINSTANCE.createRectangle();
		newPartBounds.setX(rectangle.x);
		newPartBounds.setY(rectangle.y);
		newPartBounds.setWidth(rectangle.width);
		newPartBounds.setHeight(rectangle.height);
		return newPartBounds;
	}
}
