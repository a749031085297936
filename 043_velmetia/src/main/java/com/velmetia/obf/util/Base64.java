package com.velmetia.obf.util;

/**
 * Base64 text of bytes.
 */
public final class Base64 {
	private Base64() {
	}

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @return the bytes, or null if the text is no Base64
	 */
	public static byte[] decode(String text) {
		try {
			return java.util.Base64.getMimeDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
