/*
 * Helpers shared by the formatters: only the no-break space counts as indentation whitespace, and
 * indentString builds indentation from it, giving an empty string for zero or negative sizes.
 */
package com.velmetia.editor.format;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {
	
	public static final char NBSP = '\u00A0';
	public static final String NBSP_STRING = String.valueOf(NBSP);

	
	static boolean isWhiteSpace(char c){
		switch (c) {
		case NBSP: return true;
		}
		return false;
	}
	
	static String indentString(int indentSize) {
		if (indentSize < 0) return "";
		
		StringBuffer buf = new StringBuffer(indentSize);
		for (int i = 0; i < indentSize; i++) {
			buf.append(NBSP);
		}
		return buf.toString();
	}

	private static final Pattern BLOCK_END_PATTERN = Pattern.compile(
			"[^\\n\\r\u00AB]*\u00AB[ \\t\\x0B]*(END\\w+|NEXT|ELSE)");


	/**
	 * Checks only the start of docTail: any text up to the first « on that line may come before
	 * END…, NEXT or ELSE, and ENDREM is excluded so closing a comment does not dedent.
	 */
	static boolean isBlockEnd(String docTail) {
		Matcher m = BLOCK_END_PATTERN.matcher(docTail);
		if (m.lookingAt()) {
			if(m.groupCount() > 0 && "ENDREM".equals(m.group(1))){
				return false;				
			}
			return true;
		}
		return false;
	}
	
}
