package com.velmetia.obf.provider;

import com.velmetia.obf.model.License;
import com.velmetia.obf.notice.LicenseNotice;

import java.util.Collections;
import java.util.List;

/**
 * A provider obtained a licence; the notices tell the user about it, e.g. that it expires soon.
 */
public class LicenseResultValid implements LicenseData {
	private final License license;
	private final List<LicenseNotice> notices;

	public LicenseResultValid(License license, List<LicenseNotice> notices) {
		this.license = license;
		this.notices = notices == null ? Collections.<LicenseNotice>emptyList() : notices;
	}

	public License getLicense() {
		return license;
	}

	/**
	 * The notices about the licence, possibly empty.
	 */
	public List<LicenseNotice> getProducts() {
		return notices;
	}
}
