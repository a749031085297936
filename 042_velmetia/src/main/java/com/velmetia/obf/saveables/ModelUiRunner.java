/*
 * Static helpers that run model work against an EMF transactional editing domain from UI code.
 * Synchronous calls run directly through CommandExecutor when a transaction is already open on the
 * domain. Otherwise they are wrapped with an exception handler and handed to UiThreadRunner, which
 * may show a busy cursor. Work that must touch an SWT display is wrapped so the display thread
 * runs a privileged copy that borrows the caller's transaction. Asynchronous variants schedule a
 * system job that first takes the domain and then runs the work on the given display. Methods
 * without a domain argument use TransactionUtils' default editing domain.
 */
package com.velmetia.obf.saveables;

import com.velmetia.obf.problem.CommandExecutor;
import com.velmetia.emf.util.BundleJob;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.transaction.ExceptionHandler;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.editing.TransactionUtils;

public class ModelUiRunner {
	private static TransactionalEditingDomain getDefaultDomain() {
		return TransactionUtils.getEditingDomain();
	}

	public static void runOnDisplay(Display display, Runnable runnable) {
		runOnDisplayInDomain(display, getDefaultDomain(), runnable);
	}

	/**
	 * Runs inline when there is no display or the caller is already its UI thread; otherwise it
	 * blocks in syncExec. When the caller is in a transaction on the domain, the runnable is made
	 * privileged first, since the UI thread could not otherwise use the domain while this thread
	 * holds it and syncExec would wait forever.
	 */
	public static void runOnDisplayInDomain(Display display, TransactionalEditingDomain domain, Runnable runnable) {
		if (display == null || display.getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			Runnable _runnable = runnable;
			if (TransactionUtils.isInTransaction(domain)) {
				_runnable = TransactionUtils.createPrivilegedRunnableInDomain(domain, runnable);
			}
			display.syncExec(_runnable);
		}
	}

	/**
	 * In headless mode the domain is skipped and CommandExecutor runs the work directly.
	 */
	public static Object runInTransaction(final Runnable runnable) throws InterruptedException {
		if (TransactionUtils.headless) {
			return CommandExecutor.execute(runnable);
		}         
		return runInDomain(getDefaultDomain(), runnable);
	}

	public static Object runInTransactionHandled(final Runnable runnable, final ExceptionHandler handler) {
		if (TransactionUtils.headless) {
			return CommandExecutor.execute(runnable);
		}
		return runInDomainHandled(getDefaultDomain(), runnable, handler);
	}

	/**
	 * A fresh InterruptionAwareMonitor serves as the exception handler, and checkResult turns the
	 * result plus whatever the handler saw into the returned value or a thrown exception.
	 */
	public static Object runInDomain(TransactionalEditingDomain domain, Runnable runnable) throws InterruptedException {
		com.velmetia.editing.InterruptionAwareMonitor handler = new com.velmetia.editing.InterruptionAwareMonitor();

		Object result = runInDomainSync(domain, runnable, handler);

		return TransactionUtils.checkResult(result, handler);
	}

	/**
	 * Interruption is passed to the given handler instead of thrown, and null is returned in that
	 * case.
	 */
	public static Object runInDomainHandled(TransactionalEditingDomain domain, Runnable runnable, ExceptionHandler handler) {
		try {
			return runInDomainSync(domain, runnable, handler);
		} catch (InterruptedException e) {
			handler.handleException(e);
			return null;
		}
	}

	/**
	 * Inside an open transaction the runnable is executed directly, with no wrapping and no busy
	 * cursor. Otherwise it is wrapped for the current display (only when called on a UI thread),
	 * then wrapped with the handler, and run through UiThreadRunner.
	 */
	private static Object runInDomainSync(TransactionalEditingDomain domain, Runnable runnable, ExceptionHandler handler) throws InterruptedException {
		if (TransactionUtils.isInTransaction(domain)) {           
			return CommandExecutor.execute(runnable);
		}
		final Runnable work = TransactionUtils.wrapWithHandler(domain, wrapRunnableForCurrentDisplay(domain, runnable), handler); 
		return UiThreadRunner.runOnUiThread(work);
	}

	/**
	 * Off a UI thread Display.getCurrent() is null and the runnable is returned unchanged; on one,
	 * it is wrapped so its body runs through syncExec on that display.
	 */
	public static <T> RunnableWithResult<T> wrapResultForCurrentDisplay(TransactionalEditingDomain domain, RunnableWithResult<T> runnable) {
		final Display display = Display.getCurrent(); 
		if (display == null) {
			return runnable;
		}
		return wrapResultForDisplay(domain, display, runnable);
	}

	/**
	 * Result-bearing runnables are checked first so the wrapper keeps forwarding getResult and
	 * status to the original.
	 */
	public static Runnable wrapRunnableForCurrentDisplay(TransactionalEditingDomain domain, Runnable runnable) {
		if (runnable instanceof RunnableWithResult<?>) {
			return  wrapResultForCurrentDisplay(domain, (RunnableWithResult<?>)runnable);
		}       
		final Display display = Display.getCurrent();
		if (display == null) {
			return runnable;
		}
		return wrapForDisplay(domain, display, runnable);
	}

	/**
	 * The wrapper's run syncExecs a privileged copy of runnable and does nothing if the display is
	 * disposed. Result and status are still read from the original runnable, so the caller sees
	 * whatever it holds.
	 */
	public static <T> RunnableWithResult<T> wrapResultForDisplay(final TransactionalEditingDomain domain, 
			final Display display, final RunnableWithResult<T> runnable) {
		return new RunnableWithResult<T>() {
			public void run() {
				if (!display.isDisposed()) {
					display.syncExec(domain.createPrivilegedRunnable(runnable));
				}
			}

			public T getResult() {
				return runnable.getResult();
			}

			public void setStatus(IStatus status) {
				runnable.setStatus(status);
			}

			public IStatus getStatus() {
				return runnable.getStatus();
			}
		};
	}

	/**
	 * Plain runnables get a simple wrapper; result-bearing ones are redirected to
	 * wrapResultForDisplay so their result is not lost.
	 */
	public static Runnable wrapForDisplay(final TransactionalEditingDomain domain, 
			final Display display, final Runnable runnable) {
		if (runnable instanceof RunnableWithResult<?>) {
			return wrapResultForDisplay(
				domain, display, (RunnableWithResult<?>)runnable);
		}
		return new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					display.syncExec(domain.createPrivilegedRunnable(runnable));
				}
			}
		};
	}

	public static void runAsJob(Runnable runnable, String jobLabel, Display display, ExceptionHandler handler) {
		runAsJobInDomain(getDefaultDomain(), runnable, jobLabel, display, handler);
	}

	/**
	 * withLabel true makes the job enter the domain through executeSyncRunnable with jobLabel. The
	 * read variant instead uses runExclusiveInDomain.
	 */
	public static void runAsJobInDomain(TransactionalEditingDomain domain, Runnable runnable, String jobLabel, Display display, ExceptionHandler handler) {
		boolean withLabel = true;
		scheduleModelJob(domain, runnable, jobLabel, display, handler, withLabel);
	}

	public static <T> T callInTransaction(final RunnableWithResult<T> runnable) throws InterruptedException {
		if (TransactionUtils.headless) {
			return CommandExecutor.run(runnable);
		}
		return callInDomain(getDefaultDomain(), runnable);
	}

	public static<T> T callInTransactionHandled(final RunnableWithResult<T> runnable, final ExceptionHandler handler) {
		if (TransactionUtils.headless) {           
			return CommandExecutor.run(runnable);
		}
		return callInDomainHandled(getDefaultDomain(), runnable, handler);
	}

	/**
	 * Same handler and checkResult pattern as runInDomain, but the typed result is returned.
	 */
	public static <T> T callInDomain(final TransactionalEditingDomain domain, RunnableWithResult<T> runnable) throws InterruptedException {
		final com.velmetia.editing.InterruptionAwareMonitor handler = new com.velmetia.editing.InterruptionAwareMonitor();        
		T result = callInDomainSyncResult(domain, runnable, handler); 
		return TransactionUtils.checkResult(result, handler);
	}

	public static <T> T callInDomainHandled(final TransactionalEditingDomain domain, final RunnableWithResult<T> runnable, final ExceptionHandler handler) {
		try {
			return callInDomainSyncResult(domain, runnable, handler);
		} catch (InterruptedException e) {
			handler.handleException(e);
			return null;
		}
	}

	/**
	 * Unlike runInDomainSync, the runnable is not wrapped for the current display here; only the
	 * handler wrapper is added.
	 */
	private static<T> T callInDomainSyncResult(final TransactionalEditingDomain domain, RunnableWithResult<T> runnable, final ExceptionHandler handler) throws InterruptedException {
		if (TransactionUtils.isInTransaction(domain)) {           
			return CommandExecutor.run(runnable);
		}
		final RunnableWithResult<T> work = TransactionUtils.wrapWithHandler(domain, runnable, handler); 
		return UiThreadRunner.runWithResult(work);
	}

	public static void runReadOnDisplay(Runnable runnable, Display display, ExceptionHandler handler) {
		runReadOnDisplayInDomain(getDefaultDomain(), runnable, display, handler);
	}

	/**
	 * The job label is the fixed word "read", and withLabel false selects runExclusiveInDomain.
	 */
	public static void runReadOnDisplayInDomain(final TransactionalEditingDomain domain, final Runnable runnable, final Display display, final ExceptionHandler handler) {
		String read = "read"; //$NON-NLS-1$
		boolean withLabel = false;
		scheduleModelJob(domain, runnable, read, display, handler, withLabel);
	}

	/**
	 * Schedules a job and returns to the caller at once. When run, the job cancels itself if its
	 * monitor is cancelled or the display is missing or disposed. Otherwise it enters the domain
	 * and, from inside that transaction, syncExecs a privileged copy of runnable on the display,
	 * so the UI thread does the work under the job's transaction.
	 */
	private static void scheduleModelJob(
		final TransactionalEditingDomain domain, final Runnable runnable, final String label, 
		final Display display, final ExceptionHandler handler, final boolean withLabel) {
		String name = "Model UI operation waiting for Transaction: " + label; //$NON-NLS-1$
		final Job job = new BundleJob(UmlLabPlugin.getInstance(), name) {
			protected IStatus run(IProgressMonitor monitor) {
				if (monitor.isCanceled() || display == null || display.isDisposed()) {
					return Status.CANCEL_STATUS;
				}
				// Set by the inner runnable to OK when the work finished with monitor and display
				// still alive, CANCEL when either went away, and ERROR wrapping a caught
				// RuntimeException.
				final IStatus[] status = new IStatus[1];   
				Runnable work = new Runnable() {
					public void run() {
						if (!monitor.isCanceled() && !display.isDisposed()) {
							RuntimeException t = null;
							try {
								// Created inside the transaction so the display thread may use the
								// domain while the job thread holds it.
								final RunnableWithResult<Object> work = domain.createPrivilegedRunnable(runnable); 
								
								display.syncExec(work);
								status[0] = !monitor.isCanceled() && !display.isDisposed() ? Status.OK_STATUS : Status.CANCEL_STATUS;
							} catch (RuntimeException e) {
								t = e;
							} finally {
								// Still null only if creating or running the privileged runnable
								// threw before the status was set; the caught exception becomes
								// the cause.
								if (status[0] == null) {
									status[0] = new Status(IStatus.ERROR, "com.velmetia.umllab", IStatus.ERROR, "Internal Error", t); //$NON-NLS-1$//$NON-NLS-2$
								}
							}
						} else {
							status[0] = Status.CANCEL_STATUS;
						}
					}
				};
				try {
					if (withLabel) {
						TransactionUtils.executeSyncRunnable(domain, work, label);
					} else {
						TransactionUtils.runExclusiveInDomain(domain, work);
					}
				} catch (InterruptedException e) {
					// Without a handler, an interruption ends the job as cancelled. With one, it
					// is reported and the job goes on to check status[0], which stays null if the
					// work never ran.
					if (handler == null) {
						return Status.CANCEL_STATUS;
					}
					handler.handleException(e);
				} catch (RollbackException e) {
					// A rollback with no handler yields a CANCEL status carrying the exception
					// rather than ERROR.
					if (handler == null) {
						return new Status(IStatus.CANCEL, "com.velmetia.umllab", "Transaction rolled back", e); //$NON-NLS-1$//$NON-NLS-2$
					}
					handler.handleException(e);
				}
				// A non-OK status from the work is returned to the job framework, and its
				// exception, if any, also goes to the handler. A null status counts as success.
				if (status[0] != null && !status[0].isOK()) {
					if (handler != null && status[0].getException() instanceof Exception) {
						handler.handleException((Exception)status[0].getException());
					}
					return status[0];
				}
				return Status.OK_STATUS;
			}
		};
		// System job, hidden from the user, at the highest job priority.
		job.setPriority(Job.INTERACTIVE);
		job.setUser(false);
		job.setSystem(true);
		job.schedule();
	}

	public static void runWithProgress(final IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		runWithProgressInDomain(getDefaultDomain(), runnable);
	}

	/**
	 * Outside a transaction the runnable goes straight to busyCursorWhile. Inside one, it is
	 * wrapped in ProgressRunnable and a privileged runnable so the progress thread can use the
	 * domain the caller holds. The exception ProgressRunnable recorded is then rethrown:
	 * InterruptedException as is, anything else inside an InvocationTargetException.
	 */
	public static void runWithProgressInDomain(TransactionalEditingDomain domain, final IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		IRunnableWithProgress progress = runnable;
		if (TransactionUtils.isInTransaction(domain)) {
			final ProgressRunnable task = new ProgressRunnable(runnable);         
			final Runnable privileged = TransactionUtils.createPrivilegedRunnableInDomain(domain,                 
                            new Runnable() {
								public void run() {
									task.run();
								}
							}
                        );
			progress = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// The monitor must be set before privileged.run, because ProgressRunnable
					// reads it when it calls the wrapped runnable.
					task.setMonitor(monitor);
					privileged.run();
					Throwable exception = task.getException();
					if (exception != null) {
						if (exception instanceof InterruptedException) {
							throw (InterruptedException)exception;
						} 
						throw new InvocationTargetException(exception);
					}
				}
			};
		}    
		PlatformUI.getWorkbench().getProgressService().busyCursorWhile(progress);
	}

	/**
	 * Adapts IRunnableWithProgress to Runnable. Since run cannot throw checked exceptions, it
	 * stores the InterruptedException, or the target of an InvocationTargetException, for
	 * getException after the run. Unchecked exceptions are not caught.
	 */
	static final class ProgressRunnable implements Runnable {
		private final IRunnableWithProgress progress;
		private IProgressMonitor monitor;
		private Throwable exception;

		public ProgressRunnable(IRunnableWithProgress progress) {
			this.progress = progress;
		}

		public void setMonitor(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		public IProgressMonitor getMonitor() {
			return monitor;
		}

		public final void run() {
			try {
				progress.run(getMonitor());
			} catch (InvocationTargetException e) {
				this.exception = e.getTargetException();
			} catch (InterruptedException e) {
				this.exception = e;
			}
		}

		public Throwable getException() {
			return exception;
		}
	}
}
