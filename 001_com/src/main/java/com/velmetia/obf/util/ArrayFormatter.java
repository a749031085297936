package com.velmetia.obf.util;

/**
 * Formats the items of an array for a message.
 */
public class ArrayFormatter {

	private ArrayFormatter() {
	}

	/**
	 * The items' string forms, separated by ", ". A null or empty array gives "".
	 */
	public static String format(Object[] items) {
		StringBuilder result = new StringBuilder();
		if (items != null) {
			boolean first = true;
			for (Object item : items) {
				if (!first) {
					result.append(", ");
				}
				first = false;
				result.append(item);
			}
		}
		return result.toString();
	}
}
