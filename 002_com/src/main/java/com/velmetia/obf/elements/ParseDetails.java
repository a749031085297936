package com.velmetia.obf.elements;

/**
 * A stretch of a parsed file, given by its start and end offsets in the file, with the model
 * element that the parse mapped to it.
 */
public interface ParseDetails {

	/**
	 * The model element mapped to this stretch, or null.
	 */
	Object getValue();

	int getStart();

	int getEnd();

	/**
	 * The text of the stretch.
	 */
	String getText();
}
