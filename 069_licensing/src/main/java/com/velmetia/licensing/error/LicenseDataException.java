/*
 * Checked subtype of LicenseException that passes a message, and optionally a cause, straight to
 * its parent.
 */
package com.velmetia.licensing.error;

public class LicenseDataException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public LicenseDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseDataException(String message) {
        super(message);
    }
}
