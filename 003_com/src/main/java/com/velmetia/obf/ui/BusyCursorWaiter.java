package com.velmetia.obf.ui;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.emf.util.OwnedLock;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * A strategy that shows a busy cursor while another thread is working in the
 * UI thread and prevents the freezing of the UI until the result is complete.
 */
public class BusyCursorWaiter extends OwnedLock.LockStrategy {

	@Override
	protected void acquireFor(final OwnedLock lock, final Thread ownerThread) {
		// Off the UI thread, with no current display, the superclass's plain blocking wait is
		// used. On the UI thread the wait runs under the progress service's busy cursor.
		final Display display = Display.getCurrent();
		if (display == null) {
			super.acquireFor(lock, ownerThread);
		} else {
			busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					while (!monitor.isCanceled()) {
						try {
							// Waits in 250 ms slices so that cancelling is noticed. Interrupts are
							// cleared and ignored, because this wait is not interruptible.
							if (waitOnce(lock, ownerThread)) {
								return;
							}
						} catch (InterruptedException e) {
							// reset status for the next time around
							Thread.interrupted();
							// go around again
						}
					}
					// Only reached on cancel; busyCursorWhile turns this into an
					// IllegalStateException.
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
				}
			});
		}
	}

	private void busyCursorWhile(IRunnableWithProgress runnable) {
		try {
			runWithBusyCursor(runnable);
		} catch (InterruptedException e) {
			UmlLabLogger.getInstance().logUnexpected(e);
			throw new IllegalStateException(e);
		}

	}

	private void runWithBusyCursor(IRunnableWithProgress runnable) throws InterruptedException {
		IProgressService progress = PlatformUI.getWorkbench().getProgressService();
		try {
			progress.busyCursorWhile(runnable);
		} catch (InvocationTargetException e) {
			UmlLabLogger.getInstance().logUnexpected(e);
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void acquireInterruptiblyFor(final OwnedLock lock, final Thread ownerThread)
			throws InterruptedException {
		final Display display = Display.getCurrent();
		if (display == null) {
			super.acquireInterruptiblyFor(lock, ownerThread);
		} else {
			runWithBusyCursor(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					while (!monitor.isCanceled()) {
						// Unlike acquireFor, an interrupt here ends the wait and is passed on
						// to the caller.
						if (waitOnce(lock, ownerThread)) {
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

	/*
	 * @returns <code>true</code> if we've taken ownership
	 * @throws InterruptedException if we've been interrupted
	 */
	@Override
	protected boolean tryAcquireThreadTimed(
			final OwnedLock lock,
			final Thread ownerThread,
			final long timeout)
			throws InterruptedException {
		final Display display = Display.getCurrent();
		if (display == null) {
			return super.tryAcquireThreadTimed(lock, ownerThread, timeout);
		} else {
			final long deadline = System.currentTimeMillis()
					+ timeout;
			runWithBusyCursor(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					final int interval = 250;
					// Slices continue only while a whole 250 ms slice still fits before the
					// deadline; the rest is waited once below. For example, timeout 600 gives two
					// slices and a remainder of about 100 ms.
					while (System.currentTimeMillis() + interval < deadline) {
						if (monitor.isCanceled()) {
							break;
						}
						if (waitOnce(lock, ownerThread)) {
							return;
						}
					}
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					long timeRemaining = deadline - System.currentTimeMillis();
					if (timeRemaining > 0) {
						tryWait(lock, ownerThread, timeRemaining);
					}
				}
			});
			// Ownership is read back from the lock, because the runnable cannot return a result.
			return lock.getOwner() == ownerThread;
		}
	}

	private boolean waitOnce(final OwnedLock lock, final Thread ownerThread)
			throws InterruptedException {
		return tryWait(lock, ownerThread, 250L);
	}

	private boolean tryWait(final OwnedLock lock, final Thread owner, long timeOut)
			throws InterruptedException {
		// double check before ending delay
		if (tryReentrant(lock, owner)) {
			return true;
		}
		if (super.tryAcquireThreadTimed(lock, owner, timeOut)) {
			return true;
		}
		// it's just possible that the thing being waited on just completed in
		// another thread.
		return tryReentrant(lock, owner);
	}


}
