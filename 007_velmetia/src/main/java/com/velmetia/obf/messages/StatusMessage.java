/*
 * A warning whose text is the wrapped status's message, read on each toString call.
 */
package com.velmetia.obf.messages;

import com.velmetia.obf.warning.Warning;

import org.eclipse.core.runtime.IStatus;

/**
 * Message that shows the message of an IStatus.
 */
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
