package com.velmetia.obf.provider;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.model.License;

/**
 * A source of licences: a licence file, a licence server or a trial.
 */
public interface LicenseProvider {
	/**
	 * The licence the provider currently holds, or null.
	 */
	License getLicense();

	/**
	 * Whether the provider could provide a valid licence now.
	 */
	boolean hasValidLicense();

	/**
	 * The code that identifies the kind of provider in stored settings.
	 */
	String getTypeCode();

	/**
	 * The name of the kind of provider, for the user.
	 */
	String getTypeName();

	/**
	 * Obtains a licence, or reports the conditions that must be accepted first.
	 */
	LicenseData activate() throws LicenseException;

	/**
	 * Gives the current licence back.
	 */
	void release() throws LicenseException;

	/**
	 * Whether the user accepted the licence conditions of the provider.
	 */
	boolean isAccepted();

	/**
	 * Records that the user accepts the licence conditions of the provider.
	 */
	void acceptLicense();
}
