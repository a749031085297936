package com.velmetia.command;

/** An interface for clients interested in the {@link ExecutionResult} of an operation. */
public interface ResultListener {
	
	/**
	 * Sent when the listener should perform additional work based on the result
	 * of an operation
	 * @param result the result of the executed operation.
	 */
	public void onCompleted(ExecutionResult<?> result);


	/**
	 * Sent while an operation is awaiting its result.
	 * @param request the pending result
	 */
	public void onPending(ExecutionResult<?> request);
}
