package com.velmetia.obf.labeling2;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;

/**
 * The visible area that segments and labels are kept within.
 */
class ViewArea {

	static class Bounds extends Rectangle2 {
		Bounds(double x, double y, double width, double height) {
			super(x, y, width, height);
		}

		/** The upper left corner. */
		Point getCorner() {
			return getOrigin();
		}
	}
}
