package com.velmetia.umllab.operation;

/**
 * Interface to refresh or reload something.
 */
public interface Refreshable {

	/**
	 * Execute the refresh/reload operation.
	 */
	public void execute();
}
