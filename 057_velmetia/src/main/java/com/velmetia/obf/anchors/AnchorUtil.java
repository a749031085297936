package com.velmetia.obf.anchors;

import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.UtilFactory;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Anchor points of edit parts.
 */
public class AnchorUtil {

	/**
	 * The centre of the part's figure, in absolute coordinates if asked, else in the figure's own.
	 */
	public static Located getAnchorPoint(GraphicalEditPart part, boolean absolute) {
		IFigure figure = part.getFigure();
		Point center = figure.getBounds().getCenter();
		if (absolute)
			figure.translateToAbsolute(center);
		Located point = UtilFactory.eINSTANCE.createLocated();
		point.setX(center.x);
		point.setY(center.y);
		return point;
	}
}
