/*
 * Lists licensing errors, each pairing a localized message, loaded through Messages when the enum
 * initializes, with a numeric code. The thousands digit groups the codes: 1xxx and 2xxx codes
 * count as permanent, while the two 3xxx limit errors do not, and isPermanent reports this.
 * fromErrorCode maps a numeric code back to its constant.
 */
package com.velmetia.licensing.error;

public enum LicenseError implements LicenseErrorInfo {
	/**
	 * A key missing from the bundle yields the key wrapped in exclamation marks instead of failing
	 * enum initialization.
	 */
	INTERNAL_ERROR(Messages.getString("LicenseError.INTERNAL_ERROR"), 2007), //$NON-NLS-1$
	NO_CLIENT_LICENSE(Messages.getString("LicenseError.INVALID_CLIENT_LICENSE"), 1002), //$NON-NLS-1$
	CLIENT_LICENSE_EXPIRED(Messages.getString("LicenseError.CANNOT_PROLONG_EXPIRED"), 1003), //$NON-NLS-1$
	NO_SERVER_LICENSE(Messages.getString("LicenseError.NO_SERVER_LICENSE"), 2001), //$NON-NLS-1$
	INVALID_CONTINGENT(Messages.getString("LicenseError.INVALID_CONTINGENT"), 2006), //$NON-NLS-1$
	CLIENTIP_REJECTED(Messages.getString("LicenseError.CLIENTIP_REJECTED"), 2008), //$NON-NLS-1$
	INVALID_SERVER_LICENSE(Messages.getString("LicenseError.INVALID_SERVER_LICENSE"), 2009), //$NON-NLS-1$
	INVALID_TRIAL_REQUEST(Messages.getString("LicenseError.INVALID_TRIAL_REQUEST"), 2010),
	EXPIRED_SERVER_LICENSE(Messages.getString("LicenseError.EXPIRED_SERVER_LICENSE"), 2011),
	EXPIRED_TRIAL(Messages.getString("LicenseError.EXPIRED_TRIAL"), 2012),
	INVALID_TRIAL_REGISTRATION(Messages.getString("LicenseError.INVALID_TRIAL_REGISTRATION"), 2013),
	REVOKED_TRIAL_REGISTRATION(Messages.getString("LicenseError.REVOKED_TRIAL_REGISTRATION"), 2014),
	LIMIT_EXCEEDED(Messages.getString("LicenseError.VOLUME_DEPLETED"), 3004), //$NON-NLS-1$
	CONTINGENT_EXCEEDED(Messages.getString("LicenseError.CONTINGENT_DEPLETED"), 3005); //$NON-NLS-1$

	private final String msg;

	private final int code;

	private LicenseError(String msg, int code) {
		this.msg = msg;
		this.code = code;
	}

	@Override
	public String getDescription() {
		return msg;
	}

	@Override
	public int getErrorCode() {
		return code;
	}

	public String getMessage() {
		return msg;
	}

	/**
	 * Integer division takes the thousands digit: 2008 gives 2 and true, 3004 gives 3 and false,
	 * and codes below 1000 give 0 and false.
	 */
	public boolean isPermanent() {
		int category = getErrorCode() / 1000;
		return category > 0 && category < 3;
	}

	/**
	 * Scans every constant in turn and returns null for a code with no constant, so callers must
	 * check the result.
	 */
	public static LicenseError fromErrorCode(int code) {
		for (LicenseError err : values()) {
			if (err.getErrorCode() == code) {
				return err;
			}
		}
		return null;
	}
}
