package com.velmetia.diagrams.util2;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Located;

/**
 * Utility class for locatable element handling.
 */
public class ShapeBoundsUtil extends VisibilityUtil {

	/**
	 * Inhibits instantiation.
	 */
	protected ShapeBoundsUtil() {
	}

	/**
	 * Returns the left-hand bound of the given edge element.
	 * @return The {@link EdgeElement#getLineStyle()}.
	 */
	public static Located getLeftBound(EdgeElement e) {
		// No accessor here checks for null, so a null element throws NullPointerException in all
		// four bound methods.
		return e.getLineStyle();
	}

	/**
	 * Sets the left-hand bound of the given edge element.
	 * @param l The {@link EdgeElement#setLineStyle(Located)}.
	 */
	public static void setLeftBound(EdgeElement e, Located l) {
		e.setLineStyle(l);
	}

	/**
	 * Returns the right-hand bound of the given edge element.
	 * @return The {@link EdgeElement#getSourceStyle()}.
	 */
	public static Located getRightBound(EdgeElement e) {
		return e.getSourceStyle();
	}

	/**
	 * Sets the right-hand bound of the given edge element.
	 * @param l The {@link EdgeElement#setSourceStyle(Located)}.
	 */
	public static void setRightBound(EdgeElement e, Located l) {
		e.setSourceStyle(l);
	}
	
	/**
	 * Returns <code>true</code> if the given element is visible, that is
	 * if it has no style or its {@link VisualStyle#isVisible()} predicate
	 * returns <code>true</code>.
	 */
	public static boolean isShapeVisible(EdgeElement e) {
		if (e == null)
			return false;
		// Unlike VisibilityUtil.isEffectivelyVisible, an element without a style counts as visible
		// here, and the container is never consulted.
		VisualStyle s = e.getStyle();
		if (s != null)
			return s.isVisible();
		return true;
	}
}
