/*
 * Declares a single boolean validate method for objects that can check themselves.
 */
package com.velmetia.validation;

public interface Validatable {
	
	public boolean validate();

}
