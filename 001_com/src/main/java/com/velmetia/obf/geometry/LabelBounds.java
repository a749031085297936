package com.velmetia.obf.geometry;

import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.util.UtilFactory;

import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.gef.GraphicalEditPart;

/**
 * The bounds of a label's figure as a diagram rectangle.
 */
public final class LabelBounds {

	private LabelBounds() {
	}

	/**
	 * The bounds of the part's figure, in absolute coordinates if asked, else relative to its
	 * parent figure.
	 */
	public static Rectangle computeBounds(GraphicalEditPart part, boolean absolute) {
		PrecisionRectangle figureBounds = new PrecisionRectangle(part.getFigure().getBounds());
		if (absolute) {
			part.getFigure().translateToAbsolute(figureBounds);
		}
		Rectangle bounds = UtilFactory.eINSTANCE.createRectangle();
		bounds.setX(figureBounds.preciseX);
		bounds.setY(figureBounds.preciseY);
		bounds.setWidth(figureBounds.preciseWidth);
		bounds.setHeight(figureBounds.preciseHeight);
		return bounds;
	}
}
