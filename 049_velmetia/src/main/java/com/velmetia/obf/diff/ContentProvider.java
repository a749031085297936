package com.velmetia.obf.diff;

import com.velmetia.codegen.util.LineEndings;

/**
 * Provides access to the new content as {@link String}.
 * 
 *
 */
public interface ContentProvider {

	/**
	 * Returns the current content.
	 */
	public String getContent();

	/**
	 * Returns the format of the current content.
	 */
	public LineEndings.LineSeparator getFormat();
}
