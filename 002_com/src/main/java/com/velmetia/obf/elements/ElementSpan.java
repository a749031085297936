package com.velmetia.obf.elements;

/**
 * Parse details that also know the layout node the stretch was generated from.
 */
public interface ElementSpan extends ParseDetails {

	/**
	 * The layout node of the template element that produced this stretch.
	 */
	Object getNode();

	/**
	 * The model element bound to the layout node.
	 */
	Object getElementValue();
}
