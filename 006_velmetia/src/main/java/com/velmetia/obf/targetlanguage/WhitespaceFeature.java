package com.velmetia.obf.targetlanguage;

import java.util.List;

/**
 * Split the whitespace characters from text, spilt out whitespaces in the
 * result list in splitted chunks.
 */
public interface WhitespaceFeature {

	/**
	 * Results may be immutable: WhitespaceListFeature returns a singleton list for empty text.
	 */
	public List<String> split(String s);
}
