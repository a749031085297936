package com.velmetia.obf.text;

import java.util.regex.Pattern;

/**
 * A filter text compiled for matching names. "*" stands for any characters and "?" for one; the
 * rest is a regular expression. A name matches when it begins with the pattern.
 */
public class FilterPattern {
	private final String pattern;
	private final Pattern caseSensitive;
	private final Pattern caseInsensitive;

	/**
	 * @throws java.util.regex.PatternSyntaxException if the text is no valid pattern
	 */
	public FilterPattern(String pattern) {
		this.pattern = pattern;
		String regex = pattern.replace("*", ".*").replace("?", ".");
		this.caseSensitive = Pattern.compile(regex);
		this.caseInsensitive = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	public String getPattern() {
		return pattern;
	}

	public boolean matches(String text, boolean ignoreCase) {
		return (ignoreCase ? caseInsensitive : caseSensitive).matcher(text).lookingAt();
	}
}
