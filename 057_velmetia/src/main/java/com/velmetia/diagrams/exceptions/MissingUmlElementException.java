package com.velmetia.diagrams.exceptions;

/**
 * An exception which shall be thrown when an expected UML element cannot be found for a visual element.
 */
public class MissingUmlElementException extends RuntimeException {

	/** The serialVersionUID of this class. */
	private static final long serialVersionUID = 6542650792055813682L;

	/**
	 * Creates a new exception instance for the visual element with the given text representation.
	 * 
	 * @param visual
	 *            the textual representation of a visual element whose UML element is not present
	 */
	public MissingUmlElementException(String visual) {
		// The message is the fixed prefix followed by the given text; a null argument appends the
		// word "null".
		super(new StringBuilder("No UML element found for visual ").append(visual).toString());
	}
	
}
