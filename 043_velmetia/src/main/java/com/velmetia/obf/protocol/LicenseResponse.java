package com.velmetia.obf.protocol;

/**
 * The answer of a licence server to a request for a licence: the licence data it sent.
 */
public final class LicenseResponse {
	private final byte[] licenseData;

	public LicenseResponse(byte[] licenseData) {
		this.licenseData = licenseData.clone();
	}

	/**
	 * The signed licence data of the answer.
	 */
	public byte[] getLicenseData() {
		return licenseData.clone();
	}
}
