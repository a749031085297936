package com.velmetia.obf.notice;

import com.velmetia.obf.model.License;
import com.velmetia.obf.provider.LicenseProvider;

import org.joda.time.DateTime;

/**
 * Tells the user that a licence expires soon.
 */
public class LicenseNotice {
	private final License license;
	private final LicenseProvider provider;
	private final DateTime expiry;

	public LicenseNotice(License license, LicenseProvider provider, DateTime expiry) {
		this.license = license;
		this.provider = provider;
		this.expiry = expiry;
	}

	public License getLicense() {
		return license;
	}

	public LicenseProvider getProvider() {
		return provider;
	}

	public DateTime getExpiry() {
		return expiry;
	}
}
