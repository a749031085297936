package com.velmetia.obf.compartment;

/**
 * The compartment of a parse result that a result node filled, as the result viewer reads it.
 */
public interface Compartment {

	/** Whether the compartment's content is valid. */
	boolean isValid();
}
