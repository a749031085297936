package com.velmetia.umllab.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlText {
	/**
	 * The reluctant match removes each tag on its own, e.g. "<b>New</b> item" gives "New item". A
	 * word character must follow "<" or "</", so "a < b" is kept.
	 */
	private static final Matcher tagMatcher = //
	Pattern.compile("</?\\w.*?/?>").matcher("");

	/** Removes all "HTML"-like tags from given text string. */
	public static String stripTags(String text) {
		return tagMatcher.pattern().matcher(text).replaceAll("");
	}

	/**
	 * Removes all "HTML"-like tags from given text string and returns a cleansed
	 * version, except empty values which will return the empty String.
	 */
	public static String cleanText(String text) {
		// Return the empty string for null or empty input.
		if (text == null || text.length() == 0) {
			return ""; //$NON-NLS-1$
		}
		// Trimming after stripping turns tag-only input such as " <br/> " into "".
		String cleaned = stripTags(text).trim();
		// Return the empty string for empty or all blank input.
		if (cleaned.length() == 0) {
			return ""; //$NON-NLS-1$
		}
		return cleaned;
	}
}
