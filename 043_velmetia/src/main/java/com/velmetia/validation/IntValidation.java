/*
 * Declares a validate check plus checks on int count, index and limit.
 */
package com.velmetia.validation;

public interface IntValidation {

	public boolean validate();

	public boolean checkCount(int count);

	public boolean checkIndex(int index);

	public boolean checkLimit(int limit);
}
