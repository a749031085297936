package com.velmetia.obf.error;

/**
 * The errors a licence server reports.
 */
public enum ErrorCode {
	/** The registration code is not known. */
	UNKNOWN_REGISTRATION_CODE,
	/** The registration code has been redeemed too often. */
	REGISTRATION_CODE_TOO_MANY_REDEMPTIONS,
	/** No licence is available. */
	NO_LICENSE_AVAILABLE
}
