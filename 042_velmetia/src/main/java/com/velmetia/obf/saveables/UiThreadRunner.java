/*
 * Runs a runnable through CommandExecutor. On a live UI thread, with the workbench running and not
 * closing, this happens behind the workbench busy cursor; otherwise it runs directly on the
 * calling thread.
 */
package com.velmetia.obf.saveables;

import com.velmetia.obf.problem.CommandExecutor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class UiThreadRunner {

	/**
	 * The result is read from the runnable after it ran, not taken from runOnUiThread's return
	 * value.
	 */
	public static <T> T runWithResult(RunnableWithResult<T> runnable) throws InterruptedException {
		runOnUiThread(runnable);
		return runnable.getResult();
	}

	public static Object runOnUiThread(final Runnable runnable) throws InterruptedException {
		Display display = Display.getCurrent();
		boolean uiThread = display != null && !display.isDisposed();
		if (uiThread && PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().isClosing()) {
			// busyCursorWhile runs the work on a separate thread, so the result comes back through
			// a one-element array.
			final Object[] result = new Object[1];
			final IProgressService progress = PlatformUI.getWorkbench()
					.getProgressService();
			try {
				progress.busyCursorWhile(new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InterruptedException {
						// If the monitor is already cancelled, nothing runs and the result stays
						// null.
						if (!monitor.isCanceled())
							result[0] = CommandExecutor.execute(runnable);
					}
				});
			} catch (InvocationTargetException e) {
				// The runnable's own unchecked exception or error is rethrown instead of the wrapper; others are wrapped.
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				if (cause instanceof Error)
					throw (Error) cause;
				throw new RuntimeException(cause);
			}
			return result[0];
		} 
		return CommandExecutor.execute(runnable);
	}	
}
