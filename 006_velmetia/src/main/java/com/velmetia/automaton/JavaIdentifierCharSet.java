/*
 * Builds a character set of the codes from space up to 256 that Character.isJavaIdentifierPart
 * accepts, shared through one static instance.
 */
package com.velmetia.automaton;

import gnu.trove.TIntArrayList;

public class JavaIdentifierCharSet extends CharSet {
	private final static JavaIdentifierCharSet instance = new JavaIdentifierCharSet();
	protected JavaIdentifierCharSet() {}
	public static JavaIdentifierCharSet getInstance() {
		return instance;
	}
	@Override
	protected char[] buildChars() {
		// The count of matches is not known in advance, so codes are gathered in a growable int
		// list and then copied into an exact-size char array.
		final TIntArrayList temp = new TIntArrayList(); 
		// Starts at 32, so control characters below space are never tested even where the check
		// would accept them; the upper bound 257 is exclusive, so code 256 is included.
		for (int i = ' '; i < 257; i++) {
			char c = (char)i;
			if(Character.isJavaIdentifierPart(c)) {
				temp.add(c);
			}
		}
		char[] result = new char[temp.size()];
		for (int i = 0; i < temp.size(); i++) {
			result[i] = (char)temp.getQuick(i);
		}
		return result;
	}
}
