/*
 * Draws a diamond line end whose fill depends on the aggregation kind: the shared kind paints it
 * white, and any other kind uses the inherited background color.
 */
package com.velmetia.obf.arrows;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.AggregationKind;

public class DiamondDecoration extends ScalableDecoration
{
	/**
	 * In template units; with the scale of 8 by 5 set below, the diamond spans 16 pixels along the
	 * line and 10 across.
	 */
	private static final PointList diamondShape = new PointList();
	static
	{
		//make a diamond
		diamondShape.addPoint(0, 0);
		diamondShape.addPoint(-1, 1);
		diamondShape.addPoint(-2, 0);
		diamondShape.addPoint(-1, -1);
	}
	private AggregationKind style = AggregationKind.COMPOSITE;
	
	
	public DiamondDecoration(AggregationKind style)
	{
		super();
		this.style = style;
		setTemplate(diamondShape);
		setScale(8, 5);
	}
	
	public AggregationKind getStyle() {
		return style;
	}

	public void setStyle(AggregationKind style) {
		if (this.style != style)
		{
			this.style = style;
			repaint();
		}
	}

	@Override 
	public Color getLocalBackgroundColor() 
	{
		return getStyle() == AggregationKind.SHARED ? ColorConstants.white : super.getLocalBackgroundColor();
	}
}
