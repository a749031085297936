package com.velmetia.licensing;

import java.io.IOException;

import com.velmetia.obf.model.License;

/**
 * Keeps a session with the licence server for a licence file whose use the server manages, so
 * that the same licence is not used on two machines at once. No licence server is contacted from
 * here, so a session cannot be started.
 */
class LicenseSession {
	private final License license;
	private final StaticLicenseProvider provider;

	LicenseSession(License license, StaticLicenseProvider provider) {
		this.license = license;
		this.provider = provider;
	}

	/**
	 * @throws IOException always: no licence server is contacted
	 */
	void start() throws IOException {
		throw new IOException("No licence server is contacted for the session of licence " + license.getSerialNumber()
				+ " of " + provider.getTypeCode());
	}

	/**
	 * The system that uses the licence elsewhere, or null.
	 */
	String getUsedBy() {
		return null;
	}

	void dispose() {
	}
}
