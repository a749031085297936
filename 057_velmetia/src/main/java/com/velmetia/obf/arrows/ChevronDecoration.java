/*
 * Draws an aggregation diamond plus an unfilled chevron outlined past its far corner, using the
 * same scale and rotation.
 */
package com.velmetia.obf.arrows;

import com.velmetia.diagrams.AggregationKind;

public class ChevronDecoration extends DiamondDecoration
{
	public static final PolygonShape chevronShape = new PolygonShape(false);
	static
	{
		chevronShape.addPoint(-3, -1);
		chevronShape.addPoint(-2, 0);
		chevronShape.addPoint(-3, 1);
	}

	public ChevronDecoration(AggregationKind kind) 
	{
		super(kind);
		addShape(chevronShape);
	}
}
