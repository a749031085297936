package com.velmetia.command;

/** An interface for clients interested in the results of operations. */
public interface ListenerRegistry {
	
	/**
	 * Registered listeners receive onPending and onCompleted for results of operations.
	 */
	public void addListener(ResultListener listener);
	public void removeListener(ResultListener listener);

}
