/*
 * Declares a validate check plus minimum and maximum checks on double bounds.
 */
package com.velmetia.validation;

public interface DoubleValidation {

	public boolean validate();

	public boolean checkMinimum(double min);

	public boolean checkMaximum(double max);
}
