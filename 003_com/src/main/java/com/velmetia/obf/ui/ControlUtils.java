package com.velmetia.obf.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ControlUtils {

	/**
	 * Set the enablement of the control and all nested controls.
	 *
	 * @param control
	 * @param enablement
	 */
	public static void setEnabledRecursive(Control control, boolean enablement) {
		// The control itself is set first, then every descendant, depth first, all to the same
		// value.
		control.setEnabled(enablement);
		if (control instanceof Composite) {
			for (Control nestedControl : ((Composite) control).getChildren()) {
				setEnabledRecursive(nestedControl, enablement);
			}
		}
	}
}
