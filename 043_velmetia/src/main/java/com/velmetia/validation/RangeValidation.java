/*
 * Declares a validate check plus checks on double offset and scale values.
 */
package com.velmetia.validation;

public interface RangeValidation {

	public boolean validate();

	public boolean checkOffset(double offset);
	
	public boolean checkScale(double scale);

}
