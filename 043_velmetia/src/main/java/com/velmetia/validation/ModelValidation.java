/*
 * Declares a validate check plus checks on a diagram graph element and a name.
 */
package com.velmetia.validation;

import com.velmetia.diagrams.DiagramGraph;

public interface ModelValidation {

	public boolean validate();

	public boolean checkElement(DiagramGraph element);
	
	public boolean checkName(String name);
}
