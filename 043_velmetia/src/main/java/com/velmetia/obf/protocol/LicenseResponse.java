package com.velmetia.obf.protocol;

/**
 * The answer of a licence server to a request for a licence. No licence server is contacted here,
 * so there are no answers.
 */
public final class LicenseResponse {
	private LicenseResponse() {
	}
}
