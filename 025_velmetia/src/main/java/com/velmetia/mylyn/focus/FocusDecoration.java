/*
 * Turns a Mylyn interaction element into a diagram decoration that holds a foreground color in the
 * diagram color type and a landmark flag, and merges two such decorations into one. fromElement
 * reads the context UI foreground and the element's interest and structure bridge.
 * mergeDecorations folds together the decorations of several interaction elements that resolve to
 * one model element. Instances never change after construction.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.mylyn.context.ui.ContextUi;
import org.eclipse.swt.graphics.Color;

/**
 * Trail of focus element.
 */
public class FocusDecoration {

	private FocusDecoration(com.velmetia.diagrams.util.Color color, boolean landmark) {
		this.color = color;
		this.landmark = landmark;
	}

	/**
	 * The color stays null when the context UI gives no foreground. Landmark is true only when a
	 * structure bridge exists for the content type, it accepts the handle as a landmark, and the
	 * interest is a landmark that is neither propagated nor predicted.
	 */
	public static FocusDecoration fromElement(IInteractionElement el) {
		AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(el.getContentType());
		com.velmetia.diagrams.util.Color color = null;
		Color uiColor = ContextUi.getForeground(el);
		if (uiColor != null) {
			color = DiagramUtils.toDiagramColor(uiColor);
		}

		boolean landmark;
		landmark = bridge != null && bridge.canBeLandmark(el.getHandleIdentifier()) && el.getInterest().isLandmark()
				&& !el.getInterest().isPropagated() && !el.getInterest().isPredicted();

		return new FocusDecoration(color, landmark);
	}

	/**
	 * Either argument may be null, and then the other is returned as is (null if both are).
	 * Otherwise the first decoration's color wins unless it is null, and the result is a landmark
	 * if either input is.
	 */
	public static FocusDecoration mergeDecorations(FocusDecoration stateFocus, FocusDecoration merge) {
		if (stateFocus == null) {
			return merge;
		}
		if (merge == null) {
			return stateFocus;
		}

		com.velmetia.diagrams.util.Color stateColor = stateFocus.getColor();
		com.velmetia.diagrams.util.Color color;
		color = stateColor != null ? stateColor : merge.getColor();

		boolean landmark = stateFocus.isLandmark() || merge.isLandmark();

		return new FocusDecoration(color, landmark);
	}

	/**
	 * @return return <code>true</code> if the associated diagram element is a
	 *         landmark
	 */
	public boolean isLandmark() {
		return landmark;
	}

	public com.velmetia.diagrams.util.Color getColor() {
		return color;
	}

	private final boolean landmark;
	private final com.velmetia.diagrams.util.Color color;

}
