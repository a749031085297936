package com.velmetia.xpandpp.template;

/**
 * This enumeration defines all new Xpand++ keywords.
 * 
 */
public enum XpandKeyword {

	/**
	 * Declaration order matters, because getKeywords lists the names in this same order.
	 */
	OPTIONAL, ENDOPTIONAL,
	SKIP, ENDSKIP,
	GROUP, NEXT, ENDGROUP,
	INDENT, ENDINDENT,
	FRAGMENT,
	FOR, ENDFOR;

	/**
	 * Returns the String representation of this keyword.
	 * 
	 * @return name of the keyword
	 */
	public String getKeyword() {
		return this.name();
	}

	/**
	 * Returns all keywords.
	 * 
	 * @return a string array of keywords
	 */
	public static String[] getKeywords() {
		// values() returns a new array on each call, so the loop builds one result with one entry
		// per constant, in declaration order.
		String[] result = new String[values().length];
		for (int i = 0; i < result.length; i++) {
			result[i] = values()[i].getKeyword();
		}
		return result;
	}
}
