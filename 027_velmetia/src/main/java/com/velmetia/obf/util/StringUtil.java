package com.velmetia.obf.util;

/** Text helpers of the result viewer's labels. */
public final class StringUtil {

	private StringUtil() {
	}

	/** The text on one line: line breaks and tabs written as their escapes. */
	public static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	}
}
