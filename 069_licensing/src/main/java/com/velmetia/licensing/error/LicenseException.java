/*
 * Checked base exception for licensing. It can be built from a message, a message with a cause, or
 * a cause alone.
 */
package com.velmetia.licensing.error;

public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(Exception cause) {
        super(cause);
    }
}
