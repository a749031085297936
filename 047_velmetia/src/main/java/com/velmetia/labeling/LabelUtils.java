package com.velmetia.labeling;

import com.velmetia.obf.geometry.LabelBox;

/**
 * Checks and helpers that the label models share.
 */
public final class LabelUtils {

	private LabelUtils() {
	}

	/**
	 * True if the box has a coordinate or up vector that is not a finite number, or a negative
	 * width or height.
	 */
	public static boolean isInvalidBounds(LabelBox box) {
		double[] values = { box.getAnchorX(), box.getAnchorY(), box.getWidth(), box.getHeight(), box.getUpX(),
				box.getUpY() };
		for (int i = 0; i < values.length; i++) {
			if (Double.isNaN(values[i]) || Double.isInfinite(values[i])) {
				return true;
			}
		}
		return box.getWidth() < 0 || box.getHeight() < 0;
	}
}
