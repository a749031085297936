package com.velmetia.obf.environment;

import org.eclipse.emf.transaction.ExceptionHandler;

/**
 * A task that runs inside the model environment. An exception of runTask does not leave run: it
 * goes to the handler given at construction.
 */
public abstract class GuardedTask implements Runnable {

	private final ExceptionHandler handler;

	public GuardedTask(ExceptionHandler handler) {
		this.handler = handler;
	}

	protected abstract void runTask() throws Exception;

	public final void run() {
		try {
			runTask();
		} catch (Exception e) {
			handler.handleException(e);
		}
	}
}
