/*
 * Stand-in for org.eclipse.jface.databinding.swt.SWTObservables, a factory that the served JFace
 * Data Binding jar (1.16) no longer has: its observables come from the typed WidgetProperties of
 * that jar.
 */
package org.eclipse.jface.databinding.swt;

import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Observables for SWT widget properties.
 */
public class SWTObservables {

	/**
	 * The selection state of a button.
	 */
	public static ISWTObservableValue observeSelection(Control control) {
		if (control instanceof Button) {
			return WidgetProperties.buttonSelection().observe((Button) control);
		}
		throw new IllegalArgumentException("Widget not supported: " + control); //$NON-NLS-1$
	}

	/**
	 * The enabled state of a control.
	 */
	public static ISWTObservableValue observeEnabled(Control control) {
		return WidgetProperties.enabled().observe(control);
	}
}
