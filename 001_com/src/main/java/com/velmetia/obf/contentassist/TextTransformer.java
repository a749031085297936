package com.velmetia.obf.contentassist;

/**
 * Allows to override the way how query text is transformed before search.
 * 
 * 
 */
public abstract class TextTransformer {

	/**
	 * Transforms query text to be matched by filters. The <i>position</i> arguemnt is provided to allow special behavior when the cursor is located in
	 * special position, i.e. at the end of text, etc.
	 * 
	 * @param query
	 *            the query to parse for the proposal, before further filtering
	 * @param position
	 *            the curosr location in the query text
	 * @return transformed text.
	 */
	public abstract String transformText(String query, int position);
}
