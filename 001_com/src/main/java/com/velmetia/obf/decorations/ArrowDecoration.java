/*
 * Draws the diamond end decoration with an extra open chevron whose tip sits at the diamond's far
 * corner (-2, 0).
 */
package com.velmetia.obf.decorations;

import com.velmetia.diagrams.AggregationKind;

public class ArrowDecoration extends DiamondDecoration {
	/**
	 * Created unfilled, so only its outline is drawn. After the 8 by 5 scale its points become
	 * (-24,-5), (-16,0) and (-24,5).
	 */
	public static final FillablePointList arrowShape = new FillablePointList(false);
	static {
		arrowShape.addPoint(-3, -1);
		arrowShape.addPoint(-2, 0);
		arrowShape.addPoint(-3, 1);
	}
	
	public ArrowDecoration(AggregationKind arrowKind) {
		super(arrowKind);
		addSubShape(arrowShape);
	}
}
