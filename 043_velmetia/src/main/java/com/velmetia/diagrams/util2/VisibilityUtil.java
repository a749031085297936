package com.velmetia.diagrams.util2;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;

import org.eclipse.emf.ecore.EObject;

/**
 * Utility class for visibility in diagrams.
 */
public class VisibilityUtil {

	/**
	 * Inhibits instantiation.
	 */
	protected VisibilityUtil() {
	}

	/**
	 * Returns <code>true</code> iff the given element is visible.
	 * If the element has a style, the style decides; otherwise the
	 * containing diagram object, if any, decides.
	 */
	public static boolean isEffectivelyVisible(DiagramObject e) {
		if (e == null)
			return false;
		VisualStyle v = e.getStyle();
		if (v != null) {
			return v.isVisible();
		} else {
			// With no style, visibility follows the container's isDirected flag. A root element,
			// or one held by a container that is not a DiagramObject, yields false.
			EObject p = e.eContainer();
			if (p instanceof DiagramObject)
				return ((DiagramObject) p).isDirected();
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the given element is not hidden.
	 * The element is hidden if it has a style that makes it invisible.
	 */
	public static boolean isNotHidden(DiagramObject e) {
		// Unlike isEffectivelyVisible, an element without a style counts as not hidden.
		if (e == null) 
			return false;
		else if (e.getStyle() != null && !e.getStyle().isVisible())
			return false;
		return true;
	}
}
