package com.velmetia.obf.constraints;

/**
 * A listener for single parsed constraints.
 */
public interface ConstraintListener
{
	/**
	 * Called with one parsed constraint's arguments, typed only as Object.
	 */
	void accept(Object constraintArguments);	
}
