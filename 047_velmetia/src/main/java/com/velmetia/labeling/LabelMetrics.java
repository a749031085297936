package com.velmetia.labeling;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;

/**
 * Distances between labels and the boxes around them.
 */
public final class LabelMetrics {

	private LabelMetrics() {
	}

	/**
	 * The shortest distance between the rectangle and the bounds of the label box; 0 where they
	 * overlap or touch.
	 */
	public static double distanceToRect(Rectangle2 rect, LabelBox box) {
		Rectangle2 b = box.getBounds();
		double dx = Math.max(0, Math.max(rect.getX() - (b.getX() + b.getWidth()), b.getX() - (rect.getX() + rect.getWidth())));
		double dy = Math.max(0, Math.max(rect.getY() - (b.getY() + b.getHeight()), b.getY() - (rect.getY() + rect.getHeight())));
		return Math.sqrt(dx * dx + dy * dy);
	}
}
