/*
 * Forces a checkbox, here the dialog's don't-ask-again box, to a fixed state and locks it. It
 * reacts the same way to a button selection and to a tree check change.
 */
package com.velmetia.obf.reverse;

import com.velmetia.obf.reverse.persistence.ResourceChanges;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public final class ToggleButtonListener extends SelectionAdapter implements ICheckStateListener {
    
    private final Button button;
    private final boolean targetState;
    private final ResourceChanges reverseConfig;

    ToggleButtonListener(final Button button, final boolean targetState, final ResourceChanges reverseConfig) {
        this.button = button;
        this.targetState = targetState;
        this.reverseConfig = reverseConfig;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.applyState();
    }

    @Override
    public void checkStateChanged(final CheckStateChangedEvent event) {
        this.applyState();
    }

    private void applyState() {
        this.button.setEnabled(false);
        // Toggles the config flag only when the selection really changes, which keeps it equal to
        // the box. For example, with target true an unchecked box is checked and the flag flipped
        // once, while an already checked box is only disabled.
        if (this.button.getSelection() != this.targetState) {
            this.button.setSelection(this.targetState);
            this.reverseConfig.toggleDontAskAgain();
        }
    }
}
