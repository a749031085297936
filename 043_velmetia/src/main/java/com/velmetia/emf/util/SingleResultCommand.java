package com.velmetia.emf.util;

/**
 * Exposes the result of a command as a single
 * result instead of a collection.
 */
public interface SingleResultCommand<P, R> extends MultiResultCommand<P, R> {

	/**
	 * The command's outcome as one value instead of the collection from getResult.
	 */
	R singleResult();
	
}
