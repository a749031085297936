package com.velmetia.obf.concurrent;

import com.velmetia.obf.computation.Computation;

import org.eclipse.swt.widgets.Display;

/**
 * Runs a computation on the display thread and waits for its result: directly when the caller is
 * the display thread or there is no display, otherwise through syncExec. An exception of the
 * computation is thrown again in the caller.
 */
public class BlockingRunner<T> {

	private T result;
	private RuntimeException failure;

	private BlockingRunner() {
	}

	public static <T> BlockingRunner<T> run(final Computation<T> computation) {
		final BlockingRunner<T> runner = new BlockingRunner<T>();
		Runnable task = new Runnable() {
			public void run() {
				try {
					runner.result = computation.calculate();
				} catch (RuntimeException e) {
					runner.failure = e;
				}
			}
		};
		Display display = Display.getCurrent() != null ? Display.getCurrent() : findExistingDisplay();
		if (display == null || display.isDisposed() || display.getThread() == Thread.currentThread()) {
			task.run();
		} else {
			display.syncExec(task);
		}
		if (runner.failure != null) {
			throw runner.failure;
		}
		return runner;
	}

	public T getResult() {
		return result;
	}

	private static Display findExistingDisplay() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Display found = Display.findDisplay(thread);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
