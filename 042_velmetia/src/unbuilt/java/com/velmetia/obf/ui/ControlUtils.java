/*
 * Sets the enabled state of a control and, recursively and depth first, of every descendant
 * control.
 */
package com.velmetia.obf.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ControlUtils {
	public static void setEnabledRecursive(Control control, boolean enabled) {
		control.setEnabled(enabled);
		if (control instanceof Composite) {
			for (Control child : ((Composite)control).getChildren()) {
				setEnabledRecursive(child, enabled);
			}
		}
	}
}
