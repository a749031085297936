/*
 * Stand-in for Mylyn 3 context UI (not served): the colours that show the interest of an element.
 */
package org.eclipse.mylyn.context.ui;

import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public final class ContextUi {

	private ContextUi() {
	}

	/**
	 * Grey for elements that are not interesting, null (the default colour) for the others.
	 */
	public static Color getForeground(IInteractionElement element) {
		if (element == null || element.getInterest().isInteresting()) {
			return null;
		}
		Display display = Display.getCurrent();
		return display == null ? null : display.getSystemColor(SWT.COLOR_DARK_GRAY);
	}
}
