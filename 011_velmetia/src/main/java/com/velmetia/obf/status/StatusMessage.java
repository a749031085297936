/*
 * Adapts an Eclipse IStatus into a Warning whose toString text is the status message, read on each
 * call.
 */
package com.velmetia.obf.status;

import com.velmetia.obf.warning.Warning;

import org.eclipse.core.runtime.IStatus;

public class StatusMessage extends Warning {

    private final IStatus status;

    public StatusMessage(IStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return status.getMessage();
    }
}
