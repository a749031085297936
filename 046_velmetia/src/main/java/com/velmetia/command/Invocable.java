package com.velmetia.command;

/**
 * A callback with no arguments or result; implementers define what perform does.
 */
public interface Invocable {
	/**
	 * Performs this operation.
	 */
	void perform();
}
