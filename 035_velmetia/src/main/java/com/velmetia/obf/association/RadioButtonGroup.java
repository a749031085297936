/*
 * Keeps a list of SWT buttons and selects at most one of them at a time through select or
 * selectAt, clearing the others and recording the chosen button's index. The varargs constructor
 * admits buttons through add, which accepts only RADIO-style buttons not already present, while
 * the Composite constructor takes every Button child directly.
 */
package com.velmetia.obf.association;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RadioButtonGroup {
    
    /**
     * Set by select; clicking a button does not update it, since the group attaches no listeners.
     */
    private int selectionIndex;

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

	private List<Button> buttons = new ArrayList<Button>();
	
	public RadioButtonGroup(final Button... source) {
		for (final Button button : source) {
			add(button);
		}
	}
	
	public RadioButtonGroup(final Composite source) {
		// Unlike add, this takes each Button child without checking its style or for duplicates.
		for (final Control control : source.getChildren()) {
			if (control instanceof Button) {
				buttons.add((Button) control);
			}
		}
	}
	
	public void add(final Button button) {
		// A button is added only if it is new and has the RADIO style bit; any other button is
		// logged and skipped.
		if (!buttons.contains(button) && (button.getStyle() & SWT.RADIO) != 0) {
			buttons.add(button);
		} else {
			LOG.warning("Ignored Button \"" + button.getText() + "\" as it is not a RadioButton");
		}
	}
	
	public void selectAt(final int index) {
		// Out-of-range indexes, such as -1 or size(), are ignored.
		if (index >= 0 && index < buttons.size()) {
			select(buttons.get(index));
		}
	}
	
	public void select(final Button button) {
		if (button == null || !buttons.contains(button)) {
			return;
		}
		
		// The chosen button is selected first, then each other selected button is cleared, so one
		// selection remains.
		button.setSelection(true);
		for (final Button b : buttons) {
			if (b != button && b.getSelection()) {
				b.setSelection(false);
			}
		}
		setSelectionIndex(buttons.indexOf(button));
	}

	private static final Logger LOG = Logger.getLogger(RadioButtonGroup.class.getName());
}
