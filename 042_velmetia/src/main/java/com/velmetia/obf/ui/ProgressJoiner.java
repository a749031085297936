package com.velmetia.obf.ui;

import com.velmetia.emf.util.OwnedLock;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

import com.velmetia.logging.UmlLabLogger;

public class ProgressJoiner extends OwnedLock.LockStrategy {
	/**
	 * On the UI thread, waits in 250 ms steps so cancel is checked between them; interrupts are
	 * cleared and waiting goes on.
	 */
	@Override
	protected void acquireFor(final OwnedLock joinable, final Thread thread) {
		if (Display.getCurrent() == null) {
			// outside ui thread, we just use the default
			super.acquireFor(joinable, thread);
		} else {
			// but we don't want to lock the ui, a task that takes some time
			// would block it, so we show a progress dialog.
			runWithProgress(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					while (!monitor.isCanceled()) {
						try {
							if (joinOnce(joinable, thread)) {
								return;
							}
						} catch (InterruptedException e) {
							// clear the interrupted state of the thread
							Thread.interrupted();
						}
					}

					// Cancel turns into InterruptedException, which runWithProgress rethrows as
					// IllegalStateException.
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
				}
			});
		}
	}

	private void runWithProgress(IRunnableWithProgress r) {
		try {
			runWithBusyCursor(r);
		} catch (InterruptedException e) {
			// fail fast and let the code know something went wrong
			UmlLabLogger.getInstance().logUnexpected(e);
			throw new IllegalStateException(e);
		}
	}

	private void runWithBusyCursor(IRunnableWithProgress r) throws InterruptedException {
		IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
		try {
			progressService.busyCursorWhile(r);
		} catch (InvocationTargetException e) {
			// fail fast and let the code know something went wrong
			UmlLabLogger.getInstance().logUnexpected(e);
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void acquireInterruptiblyFor(final OwnedLock joinable, final Thread thread) throws InterruptedException {
		if (Display.getCurrent() == null) {
			// outside ui thread, we just use the default
			super.acquireInterruptiblyFor(joinable, thread);
		} else {
			// Unlike acquire, an interrupt ends the wait at once.
			runWithBusyCursor(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					while (!monitor.isCanceled()) {
						if (joinOnce(joinable, thread)) {
							return;
						}
					}

					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
				}
			});
		}
	}

	@Override
	protected boolean tryAcquireThreadTimed(OwnedLock joinable, Thread thread, long millis) throws InterruptedException {
		if (Display.getCurrent() == null) {
			// outside ui thread, we just use the default
			return super.tryAcquireThreadTimed(joinable, thread, millis);
		} else {
			final long deadline = System.currentTimeMillis() + millis;
			// but we don't want to lock the ui, a task that takes some time
			// would block it, so we show a progress dialog.
			runWithBusyCursor(new IRunnableWithProgress() {
				// Whole 250 ms steps run while one still fits; e.g. with 600 ms, steps end at 250
				// and 500, then 100 ms remain for one last wait.
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// loop with only short periods, to cancel if the user wants to
					while ((System.currentTimeMillis() + 250) < deadline && !monitor.isCanceled()) {
						if (joinOnce(joinable, thread)) {
							return;
						}
					}

					// after that wait for the remaining time
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}

					long remainingTime = deadline - System.currentTimeMillis();
					if (remainingTime > 0) {
						joinWithTimeout(joinable, thread, remainingTime);
					}
				}
			});

			// Success is read from the joinable after the dialog has closed.
			return joinable.getOwner() == thread;
		}
	}

	private boolean joinOnce(OwnedLock joinable, Thread thread) throws InterruptedException {
		return joinWithTimeout(joinable, thread, 250);
	}

	/**
	 * Counts as joined if the thread was already joined, the timed join succeeds, or it became
	 * joined during the wait.
	 */
	private boolean joinWithTimeout(OwnedLock joinable, Thread thread, long millis) throws InterruptedException {
		if (tryReentrant(joinable, thread)) {
			return true;
		}

		if (super.tryAcquireThreadTimed(joinable, thread, millis)) {
			return true;
		}

		return tryReentrant(joinable, thread);
	}
}
