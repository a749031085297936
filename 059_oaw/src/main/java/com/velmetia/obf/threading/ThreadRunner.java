package com.velmetia.obf.threading;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.util.Calculation;

/**
 * Runs work with exclusive read access to the shared models.
 */
public final class ThreadRunner {

	private ThreadRunner() {
	}

	public static void execute(Runnable runnable) {
		try {
			TransactionUtils.runExclusive(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs the calculation and returns it, so its result can be read.
	 */
	public static <T> Calculation<T> compute(Calculation<T> calculation) {
		execute(calculation);
		return calculation;
	}
}
