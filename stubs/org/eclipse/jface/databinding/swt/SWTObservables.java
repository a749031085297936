/*
 * Stand-in for org.eclipse.jface.databinding.swt.SWTObservables, a factory that the served JFace
 * Data Binding jar (1.16) no longer has: its observables come from the typed WidgetProperties of
 * that jar.
 */
package org.eclipse.jface.databinding.swt;

import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Observables for SWT widget properties.
 */
public class SWTObservables {

	/**
	 * The selection state of a button, or the selected text of a combo.
	 */
	public static ISWTObservableValue observeSelection(Control control) {
		if (control instanceof Button) {
			return WidgetProperties.buttonSelection().observe((Button) control);
		}
		if (control instanceof Combo) {
			return WidgetProperties.comboSelection().observe((Combo) control);
		}
		throw new IllegalArgumentException("Widget not supported: " + control); //$NON-NLS-1$
	}

	/**
	 * The enabled state of a control.
	 */
	public static ISWTObservableValue observeEnabled(Control control) {
		return WidgetProperties.enabled().observe(control);
	}

	/**
	 * The text of a combo or text control.
	 */
	public static ISWTObservableValue observeText(Control control) {
		if (control instanceof Combo) {
			return WidgetProperties.text().observe((Combo) control);
		}
		return WidgetProperties.text(SWT.Modify).observe(control);
	}

	/**
	 * The text of a text control, updated on the given event.
	 */
	public static ISWTObservableValue observeText(Control control, int event) {
		return WidgetProperties.text(event).observe((Text) control);
	}

	/**
	 * The selected index of a combo.
	 */
	public static ISWTObservableValue observeSingleSelectionIndex(Control control) {
		return WidgetProperties.singleSelectionIndex().observe(control);
	}
}
