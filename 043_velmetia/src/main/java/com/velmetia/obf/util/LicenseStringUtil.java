package com.velmetia.obf.util;

/**
 * Licence data as text that can be sent as a request parameter.
 */
public final class LicenseStringUtil {
	private LicenseStringUtil() {
	}

	/**
	 * URL-safe Base64 without padding.
	 */
	public static String encode(byte[] bytes) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
