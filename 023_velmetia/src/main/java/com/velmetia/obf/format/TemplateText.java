/*
 * Helpers for nbsp indentation and for telling whether text starts with a line that closes a
 * template block.
 */
package com.velmetia.obf.format;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateText {
	
	public static final char NBSP = '\u00A0';
	
	public static final String NBSP_STRING = String.valueOf(NBSP);
	
	/**
	 * Up to the first «, only characters other than line breaks; then spaces, tabs or vertical
	 * tabs, then an END word, NEXT or ELSE.
	 */
	private static final Pattern BLOCK_END_PATTERN =  
		Pattern.compile("[^\\n\\r«]*«[ \\t\\x0B]*(END\\w+|NEXT|ELSE)");
	
	static boolean isNbsp(char c) {
		switch(c) {
			case NBSP:
				return true;
			default:
				return false;
		}
	}

	static String repeatNbsp(int count) {
		if (count < 0) {
			return "";
		}
		StringBuffer buff = new StringBuffer(count);
		for (int i = 0; i < count; i++) {
			buff.append(NBSP);
		}
		return buff.toString();
	}

	static boolean isBlockEnd(String line) {
		Matcher endMatcher = BLOCK_END_PATTERN.matcher(line);
		// lookingAt anchors only at the start, so text after the keyword is ignored; ENDREM does
		// not count.
		if (endMatcher.lookingAt()) {
			if (endMatcher.groupCount() > 0 && 
					"ENDREM".equals(endMatcher.group(1))) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

}
