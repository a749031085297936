/*
 * Holds a check button at a fixed selection whenever a radio button is selected or a tree check
 * changes. It disables the button and flips the shared dont-ask-again flag in ResourceChanges only
 * when the selection really changes.
 */
package com.velmetia.obf.reverseui;

import com.velmetia.obf.reverse.persistence.ResourceChanges;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public final class ButtonToggleListener extends SelectionAdapter implements ICheckStateListener {

    private final Button button;
    private final boolean value;
    private final ResourceChanges settings;

    ButtonToggleListener(final Button button, boolean value, ResourceChanges settings) {
        this.button = button;
        this.value = value;
        this.settings = settings;
    }

    public void widgetSelected(SelectionEvent e) {
        handle();
    }

    public void checkStateChanged(CheckStateChangedEvent event) {
        handle();
    }

    private void handle() {
        button.setEnabled(false);
        // setSelection fires no selection event, so the flag is toggled here by hand. When the box
        // already holds value nothing is toggled, which keeps the flag and the box in step.
        if (button.getSelection() != value) {
            button.setSelection(value);
            settings.toggleDontAskAgain();
        }
    }

}
