/*
 * License exception that carries a numeric error code alongside its message; the code is fixed at
 * construction and read back through its getter.
 */
package com.velmetia.obf.settings;

import com.velmetia.obf.exception.LicenseException;

/**
 * A generic license exception with an error code.
 */
public class ErrorCodeException extends LicenseException {

    private static final long serialVersionUID = 500395126932985361L;

    private final int errorCode;

    public ErrorCodeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
