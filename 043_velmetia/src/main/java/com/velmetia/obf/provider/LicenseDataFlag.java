package com.velmetia.obf.provider;

/**
 * A provider could provide a licence once the user accepts its licence conditions.
 */
public class LicenseDataFlag implements LicenseData {
	private final LicenseProvider provider;
	private final boolean versionOutdated;

	/**
	 * @param versionOutdated whether the user accepted an earlier version of the conditions
	 */
	public LicenseDataFlag(LicenseProvider provider, boolean versionOutdated) {
		this.provider = provider;
		this.versionOutdated = versionOutdated;
	}

	public LicenseProvider getProvider() {
		return provider;
	}

	public boolean isVersionOutdated() {
		return versionOutdated;
	}

	public String getDisplayName() {
		return provider.getTypeName();
	}

	/**
	 * Accepts the conditions on behalf of the user.
	 */
	public void accept() {
		provider.acceptLicense();
	}
}
