package com.velmetia.emf.util;

import java.text.ParseException;

/**
 * Parses the multiplicity text of a UML element, such as "1", "0..1", "1..*" or "*".
 */
public final class Cardinality {
	/**
	 * The upper bound that stands for "*".
	 */
	public static final int UNLIMITED = -1;

	private Cardinality() {
	}

	/**
	 * Returns the lower and upper bound of a multiplicity text. A single number gives equal bounds,
	 * "*" alone gives 0 and unlimited. The unlimited upper bound is -1.
	 *
	 * @param text the multiplicity, e.g. "0..*"
	 * @param allowUnlimited whether "*" is accepted as the upper bound
	 * @return the lower bound at index 0 and the upper bound at index 1
	 * @throws ParseException if the text is no multiplicity, or the lower bound exceeds the upper
	 */
	public static Integer[] parseBounds(String text, boolean allowUnlimited) throws ParseException {
		if (text == null) {
			throw new ParseException("No multiplicity given", 0);
		}
		String trimmed = text.trim();
		int separator = trimmed.indexOf("..");
		int lower;
		int upper;
		if (separator < 0) {
			if ("*".equals(trimmed)) {
				lower = 0;
				upper = parseUpper(trimmed, 0, allowUnlimited);
			} else {
				lower = parseNumber(trimmed, 0);
				upper = lower;
			}
		} else {
			lower = parseNumber(trimmed.substring(0, separator).trim(), 0);
			upper = parseUpper(trimmed.substring(separator + 2).trim(), separator + 2, allowUnlimited);
		}
		if (upper != UNLIMITED && upper < lower) {
			throw new ParseException("Lower bound exceeds upper bound in '" + text + "'", 0);
		}
		return new Integer[] { Integer.valueOf(lower), Integer.valueOf(upper) };
	}

	private static int parseUpper(String text, int offset, boolean allowUnlimited) throws ParseException {
		if ("*".equals(text)) {
			if (!allowUnlimited) {
				throw new ParseException("Unlimited upper bound not allowed", offset);
			}
			return UNLIMITED;
		}
		return parseNumber(text, offset);
	}

	private static int parseNumber(String text, int offset) throws ParseException {
		try {
			int result = Integer.parseInt(text);
			if (result < 0) {
				throw new ParseException("Negative bound '" + text + "'", offset);
			}
			return result;
		} catch (NumberFormatException e) {
			throw new ParseException("Not a bound: '" + text + "'", offset);
		}
	}
}
