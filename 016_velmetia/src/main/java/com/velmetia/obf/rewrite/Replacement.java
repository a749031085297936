package com.velmetia.obf.rewrite;

import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * 
 * Holds a replacement for a specific element.
 * 
 */
public class Replacement {

	/** initial element */
	public final ISyntaxElement source;

	/** replaced element */
	public final ISyntaxElement[] replacements;

	/**
	 * Create a new replacement.
	 * @param element initial source element
	 * @param replacement new replaced element
	 */
	public Replacement(final ISyntaxElement element,
			final ISyntaxElement replacement) {
		source = element;
		// A single element is wrapped so that callers can always read replacements as an array.
		replacements = new ISyntaxElement[] { replacement };
	}

	/**
	 * Create a new replacement.
	 * @param element initial source element
	 * @param replacement set of statements replacing initial element
	 */
	public Replacement(final ISyntaxElement element,
			final ISyntaxElement[] replacement) {
		source = element;
		// The array is stored as given, so later changes to it show up here.
		replacements = replacement;
	}

}
