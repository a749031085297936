/*
 * Draws an aggregation end as a diamond. Its template (0,0), (-1,1), (-2,0), (-1,-1) is scaled by
 * 8 and 5, giving a shape 16 long and 10 wide with its tip on the connection point. The SHARED
 * kind is painted with a white background; every other kind uses the inherited background.
 */
package com.velmetia.obf.decorations;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.AggregationKind;

public class DiamondDecoration extends MultiShapeDecoration {
	private static final PointList diamondShape = new PointList();
	
	static {
		diamondShape.addPoint(0, 0);
		diamondShape.addPoint(-1, 1);
		diamondShape.addPoint(-2, 0);
		diamondShape.addPoint(-1, -1);
	}
	/**
	 * This default is always overwritten by the constructor's argument.
	 */
	private AggregationKind kind = AggregationKind.COMPOSITE;
	
	public DiamondDecoration(AggregationKind arrowKind) {
		this.kind = arrowKind;
		setTemplate(diamondShape);
		setScale(8, 5);
	}
	
	public AggregationKind getKind() {
		return kind;
	}
	
	public void setKind(AggregationKind kind) {
		if(this.kind != kind) {
			this.kind = kind;
			// The fill color depends on the kind, so a change must repaint.
			repaint();
		}
	}
	
	@Override
	public Color getLocalBackgroundColor() {
		Color bg = null;
		if(getKind() == AggregationKind.SHARED)
			bg = ColorConstants.white;
		else
			bg = super.getLocalBackgroundColor();
		return bg;
	}
}
