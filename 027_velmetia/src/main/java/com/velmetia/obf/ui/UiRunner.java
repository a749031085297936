package com.velmetia.obf.ui;

import com.velmetia.editing.TransactionUtils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.swt.widgets.Display;

/**
 * Runs model changes on the display thread, inside a write transaction of the model editing
 * domain, and reports how they ended.
 */
public class UiRunner {

	private IStatus status = Status.OK_STATUS;

	private UiRunner() {
	}

	/**
	 * Runs the runnable synchronously: on the calling thread when it is the display thread or when
	 * there is no display, otherwise through syncExec. A rolled back or interrupted transaction
	 * gives an error or cancel status; the runnable's own exceptions propagate.
	 */
	public static UiRunner run(final Runnable runnable, final String label) {
		final UiRunner result = new UiRunner();
		Runnable task = new Runnable() {
			public void run() {
				try {
					TransactionUtils.executeSyncRunnable(runnable, label);
				} catch (RollbackException e) {
					result.status = e.getStatus();
				} catch (InterruptedException e) {
					result.status = Status.CANCEL_STATUS;
				}
			}
		};
		Display display = DisplayUtil.getStandardDisplay();
		if (display == null || display.getThread() == Thread.currentThread()) {
			task.run();
		} else {
			display.syncExec(task);
		}
		return result;
	}

	public IStatus getStatus() {
		return status;
	}
}
