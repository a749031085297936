package com.velmetia.obf.decorations;

import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.geometry.PointList;

/**
 * An open arrowhead of two strokes meeting at the tip.
 */
public class OpenArrowDecoration extends PolylineDecoration {

	/**
	 * A single static template is shared by every instance; it runs from (-1,-1) to the origin and
	 * back to (-1,1).
	 */
	private static final PointList arrowTemplate = new PointList();
	
	static {
		arrowTemplate.addPoint(-1, -1);
		arrowTemplate.addPoint( 0,  0);
		arrowTemplate.addPoint(-1,  1);
	}
	
	public OpenArrowDecoration() {
		setTemplate(arrowTemplate);
	}
	
}
