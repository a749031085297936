package com.velmetia.diagrams.layout;

import com.velmetia.diagrams.util.UtilFactory;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

public class BoundsUtil {

	
	/**
	 * Get the current bounds of the diagram element represented by the given edit part.
	 * 
	 * @param part the edit part
	 * @param fallback unused
	 * @return the current bounds
	 */
	public static com.velmetia.diagrams.util.Rectangle getBounds (GraphicalEditPart part, boolean fallback) {
		IFigure fig = part.getFigure();
		Rectangle bounds = fig.getBounds().getCopy();
		// A figure that has not been laid out yet can have zero size. Its preferred size then
		// replaces width and height, and the location is kept.
		if (bounds.width <= 0 || bounds.height <= 0)
			// the bounds do not contain a valid size, therefore derive size from preferred
			bounds = new Rectangle(bounds.getLocation(), fig.getPreferredSize());
		return fromRectangle(bounds);
	}

	/**
	 * Copies x, y, width and height into a newly created Bounds.
	 */
	public static com.velmetia.diagrams.util.Rectangle fromRectangle (Rectangle rectangle) {
		com.velmetia.diagrams.util.Rectangle bounds = UtilFactory.eINSTANCE.createRectangle();
		bounds.setX(rectangle.x);
		bounds.setY(rectangle.y);
		bounds.setWidth(rectangle.width);
		bounds.setHeight(rectangle.height);
		return bounds;
	}
}
