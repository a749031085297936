package com.velmetia.obf.text;

/**
 * Shortens texts shown in a diagram row, such as default values, to one line of a given length.
 */
public class StringUtil {

	/**
	 * Puts a text on one line: each run of white space, line breaks included, becomes one blank,
	 * and the ends are trimmed, so " a\n  b " becomes "a b".
	 */
	public static String normalize(String text) {
		return text == null ? null : text.trim().replaceAll("\\s+", " "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Cuts a text after maxChars characters and marks the cut with "...": "abcdef" with 3 gives
	 * "abc...". A text that fits is returned as it is.
	 */
	public static String abbreviate(String text, int maxChars) {
		if (text == null || text.length() <= maxChars) {
			return text;
		}
		return text.substring(0, Math.max(0, maxChars)) + "..."; //$NON-NLS-1$
	}
}
