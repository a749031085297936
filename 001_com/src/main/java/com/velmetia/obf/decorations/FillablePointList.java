package com.velmetia.obf.decorations;

import org.eclipse.draw2d.geometry.PointList;

/**
 * Extends <code>PointList</code> with an attribute that indicates whether
 * a decoration shape should be filled.
 * 
 * @see PointList
 */
public class FillablePointList extends PointList {
	/**
	 * Fill flag is fixed at construction; the no-argument constructor fills.
	 */
	private static final long serialVersionUID = -7990258098112492462L;
	private final boolean fill;
	
	/**
	 * Indicates whether a decoration should be filled by the fill color.
	 * @return <code>true</code> if to fill the decoration with color.
	 */
	public boolean isFilled() {
		return fill;
	}

	public FillablePointList() {
		this(true);
	}
	
	public FillablePointList(boolean fill) {
		this.fill = fill;
	}
}
