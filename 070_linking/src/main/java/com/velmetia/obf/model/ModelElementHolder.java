package com.velmetia.obf.model;

import org.eclipse.uml2.uml.Element;

/**
 * An object that stands for a model element, such as the selected part of a diagram; the link
 * providers link the element it holds.
 */
public interface ModelElementHolder {

	/**
	 * @return The held model element, or null if it holds none.
	 */
	Element getElement();
}
