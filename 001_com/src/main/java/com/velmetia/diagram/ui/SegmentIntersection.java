package com.velmetia.diagram.ui;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * An intersection point together with the index of the segment that was hit.
 */
public class SegmentIntersection extends PrecisionPoint {

	private static final long serialVersionUID = 1L;

	/** Index of the hit segment in the searched list. */
	final int segmentIndex;

	public SegmentIntersection(PrecisionPoint point, int segmentIndex) {
		super(point.preciseX, point.preciseY);
		this.segmentIndex = segmentIndex;
	}
}
