/*
 * Runs UML commands for client code and decides which thread and wrapper they use. On the
 * workbench UI thread, executeInUi builds a progress runnable with createOperation and runs it
 * through ModelUiRunner.runWithProgress; off that thread, the executor service runs the command
 * with the caller's monitor. createOperation nests the command under the operation that is
 * current, borrows an active EMF transaction through a privileged runnable, and wraps the work in
 * a WorkspaceModifyOperation when the command has a scheduling rule. Results come back as IStatus
 * values, and checked failures are turned into error statuses.
 */
package com.velmetia.obf.operations;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.saveables.ModelUiRunner;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.logging.StatusLog;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.umllab.ui.UmlLabPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class OperationRunner implements OperationExecutor.OperationRunner {

	/**
	 * Executor that creates, nests and runs commands and unwraps their statuses; it is bound once
	 * at construction.
	 */
	private final OperationExecutor service;

	public static OperationRunner getInstance() {
		// Relies on the other plugin's operation manager frontend being an OperationRunner; any
		// other type makes the cast throw ClassCastException.
		return (OperationRunner) com.velmetia.uml.messages.UmlLabPlugin.getInstance()
				.getOperationManagerFrontend();
	}

	public OperationRunner() {
		super();

		this.service = OperationExecutor.getInstance();
	}

	public <P extends UmlCommand.UmlCommandArguments> IStatus executeRequest(
			P request, StatusLog log) throws OperationExecutor.OperationException {

		UmlCommand command = service.createOperation(request);

		return executeInUi(command, log);
	}

	public <P extends UmlCommand.UmlCommandArguments, O extends UmlCommand<P>> O executeAndGet(
			P request) throws OperationExecutor.OperationException {
		// The command is returned after running even if it failed, because the status from
		// executeInUi is discarded here.
		UmlCommand command = service.createOperation(request);

		executeInUi(command, StatusLog.getInstance());

		return (O) command;
	}

	/**
	 * True only when the workbench is running and the current thread owns an SWT display.
	 */
	private boolean isWorkbenchThread() {
		if (PlatformUI.isWorkbenchRunning()
				&& (Display.getCurrent() != null)) {
			return true;
		}
		return false;
	}

	public IStatus execute(final UmlCommand<?> command, StatusLog log,
			IProgressMonitor monitor) throws OperationExecutor.OperationException {

		if (isWorkbenchThread()) {
			// execute operation directly, in same (UI) thread
			return executeInUi(command, log);
		} else {
			// use the given progress monitor
			return service.runOperation(command, monitor,
					log);
		}

	}

	public <P extends UmlCommand.UmlCommandArguments> IStatus execute(
			P request, StatusLog log, IProgressMonitor monitor) throws OperationExecutor.OperationException {
		if (isWorkbenchThread()) {
			// execute operation directly, in same (UI) thread
			return executeRequest(request, log);
		} else {
			// use the given progress monitor
			return service.runOperation(request, monitor,
					log);
		}
	}

	private IRunnableWithProgress createOperation(final UmlCommand<?> command,
			final StatusLog log, final Shell shell, final IStatus[] statuses)
			throws CoreException {
		// The operation that is current now becomes the parent of the nested run.
		final UmlCommand rootCommand = service.currentOperation();
		InternalTransactionalEditingDomain domain = service
				.getEditingDomain();
		Transaction active = TransactionUtils
				.getActiveTransaction(domain);
		// Lets the command look up the shell and the log through getAdapter; it is null when both
		// are null.
		final IAdaptable adaptable = createAdaptable(
				log, shell);
		// The monitor is known only once the progress runnable starts, so it reaches the inner
		// Runnable through this one-element array, set just before target.run.
		final IProgressMonitor[] monitors = new IProgressMonitor[1];
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// The status goes into statuses[0], which executeInUi reads after
					// runWithProgress returns.
					statuses[0] = service.runNested(command,
							adaptable,
							rootCommand,
							monitors[0]);
				} catch (ExecutionException e) {
					statuses[0] = new Status(IStatus.ERROR,
							"com.velmetia.umllab", e.getLocalizedMessage(),
							e);
				} catch (RuntimeException e) {
					throw e;
				}
			}
		};
		// When the editing domain has an active transaction, the work runs as a privileged
		// runnable, so it can use that transaction from whichever thread the progress service
		// picks.
		final Runnable target = (active == null) ? runnable : domain
				.createPrivilegedRunnable(runnable);
		final IRunnableWithProgress operation = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) {
				IProgressMonitor proxy = monitor;
				if (shell != null) {
					// setCanceled is forwarded to the display thread: called from another thread
					// it re-enters itself through syncExec, and on the display thread it reaches
					// the wrapped monitor.
					proxy = new ProgressMonitorWrapper(monitor) {
						@Override
						public void setCanceled(final boolean canceled) {
							Display display = shell.getDisplay();
							if (display.getThread() == Thread
									.currentThread()) {
								super.setCanceled(canceled);
							} else {
								display.syncExec(new Runnable() {
									@Override
									public void run() {
										setCanceled(canceled);
									}
								});
							}
						}
					};
				}
				monitors[0] = proxy;
				target.run();
			}
		};
		// Only commands with a scheduling rule are wrapped in a WorkspaceModifyOperation, which
		// runs the work under that rule.
		ISchedulingRule rule = command.getSchedulingRule();
		if (rule == null) {
			return operation;
		}
		// wrap
		return new WorkspaceModifyOperation(rule) {
			@Override
			protected void execute(IProgressMonitor monitor)
					throws CoreException, InvocationTargetException,
					InterruptedException {
				operation.run(monitor);
			}
		};
	}

	public static IAdaptable createAdaptable(final StatusLog log,
			final Shell shell) {
		// The adapter answers only Shell and StatusLog requests; any other type gets null.
		if (log == null && shell == null) {
			return null;
		}

		return new IAdaptable() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object getAdapter(Class adapter) {
				if (adapter == Shell.class) {
					return shell;
				} else if (adapter == StatusLog.class) {
					return log;
				}

				return null;
			}
		};
	}

	public IStatus executeInUi(UmlCommand<?> command, StatusLog log)
			throws OperationExecutor.OperationException {

		IStatus result;

		// There are three cases: the UI thread of a running workbench runs with progress, any
		// other thread of a running workbench is refused, and with no workbench the command runs
		// directly.
		if (PlatformUI.isWorkbenchRunning()) {
			if (Display.getCurrent() != null) {
				try {
					final IStatus[] statuses = new IStatus[1];
					ModelUiRunner.runWithProgress(createOperation(command,
							log,
							UmlLabPlugin.getModalShell(),
							statuses));
					result = service.unwrapStatus(statuses[0]);
				} catch (InvocationTargetException e) {
					UmlLabLogger.getInstance().logUnexpected(e);
					result = new Status(IStatus.ERROR,
							"com.velmetia.umllab", e.getLocalizedMessage(),
							e);
				} catch (InterruptedException e) {
					UmlLabLogger.getInstance().logUnexpected(e);
					result = new Status(IStatus.ERROR,
							"com.velmetia.umllab", e.getLocalizedMessage(),
							e);
				} catch (CoreException e) {
					result = new Status(IStatus.ERROR,
							"com.velmetia.umllab", e.getLocalizedMessage(),
							e);
				}
			} else {
				// SWT.error throws an SWTException for invalid thread access, so the null
				// assignment is never returned.
				SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
				result = null;
			}
		} else {
			IStatus status;
			// Without a workbench the command runs with no progress monitor.
			status = service.runOperationSafely(command, null, log);

			result = service.unwrapStatus(status);
		}

		return result;
	}
}
