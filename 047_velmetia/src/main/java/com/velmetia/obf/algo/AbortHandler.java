package com.velmetia.obf.algo;

/**
 * Lets a long running algorithm stop when the thread it runs in is interrupted.
 */
public class AbortHandler {

	private AbortHandler() {
	}

	/**
	 * Throws AbortException if the current thread has been interrupted.
	 */
	public static void check() {
		if (Thread.currentThread().isInterrupted()) {
			throw new AbortException();
		}
	}

	/**
	 * Thrown when an algorithm is stopped before it is done.
	 */
	public static class AbortException extends RuntimeException {
		public AbortException() {
			super("The algorithm was stopped.");
		}
	}
}
