package com.velmetia.obf.operations;

import com.velmetia.obf.commands.Command;
import com.velmetia.obf.commands.CommandFactory;
import com.velmetia.obf.core.EditorAccess;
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

/**
 * Runs commands in one of three ways: on the workbench thread with a busy cursor, from other
 * threads with the given monitor, or headless when no workbench runs.
 */
public class OperationRunner implements CommandFactory.CommandExecutor {

	private final CommandFactory service;

	/**
	 * The registered executor is cast here, so the cast fails if a different executor type is
	 * registered.
	 */
	public static OperationRunner getInstance() {
		return (OperationRunner) EditorAccess.getInstance()
				.getCommandExecutor();
	}

	public OperationRunner() {
		super();

		this.service = CommandFactory.getInstance();
	}

	@Override
	public <P extends Command.CommandRequest> IStatus executeRequest(
			P request, Log log) throws CommandFactory.OperationException {

		Command command = service.createCommand(request);

		return executeInUi(command, log);
	}

	@Override
	public <P extends Command.CommandRequest, O extends Command<P>> O executeAndGet(
			P request) throws CommandFactory.OperationException {
		Command command = service.createCommand(request);

		executeInUi(command, StatusLog.getInstance());

		// This is an unchecked cast. The caller's type O must match the command the factory
		// creates for the request.
		return (O) command;
	}

	/**
	 * True only on a display thread while the workbench is running.
	 */
	private boolean isWorkbenchThread() {
		if (PlatformUI.isWorkbenchRunning()
				&& (Display.getCurrent() != null)) {
			return true;
		}
		return false;
	}

	public IStatus executeCommandWithMonitor(final Command<?> command, Log log,
			IProgressMonitor monitor) throws CommandFactory.OperationException {

		if (isWorkbenchThread()) {
			// execute operation directly, in same (UI) thread
			return executeInUi(command, log);
		} else {
			// use the given progress monitor
			return service.run(command, monitor,
					log);
		}

	}

	public <P extends Command.CommandRequest> IStatus executeRequestWithMonitor(
			P request, Log log, IProgressMonitor monitor) throws CommandFactory.OperationException {
		// On the UI thread the given monitor is not used; executeInUi supplies its own progress.
		if (isWorkbenchThread()) {
			// execute operation directly, in same (UI) thread
			return executeRequest(request, log);
		} else {
			// use the given progress monitor
			return service.runRequest(request, monitor,
					log);
		}
	}

	private IRunnableWithProgress createOperation(final Command<?> command,
			final Log log, final Shell shell, final IStatus[] statuses)
			throws CoreException {
		// The current command and the active transaction are read on the calling thread, before
		// the operation starts.
		final Command rootCommand = service.getCurrentCommand();
		InternalTransactionalEditingDomain domain = service
				.getEditingDomain();
		Transaction active = TransactionUtils
				.getActiveTransaction(domain);
		final IAdaptable adaptable = createAdaptable(
				log, shell);
		final IProgressMonitor[] monitors = new IProgressMonitor[1];
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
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
		// If a transaction is active, the runnable is made privileged so it can run inside that
		// transaction on whichever thread executes it.
		final Runnable target = (active == null) ? runnable : domain
				.createPrivilegedRunnable(runnable);
		final IRunnableWithProgress operation = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) {
				IProgressMonitor proxy = monitor;
				if (shell != null) {
					// Cancel requests from other threads are forwarded to the shell's display
					// thread. On that thread the wrapper delegates directly.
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
										// On the display thread this recursive call takes the
										// direct branch.
										setCanceled(canceled);
									}
								});
							}
						}
					};
				}
				// The monitor must be published before target runs, because the runnable reads
				// monitors[0].
				monitors[0] = proxy;
				target.run();
			}
		};
		ISchedulingRule rule = command.getSchedulingRule();
		// When a scheduling rule is given, the operation is wrapped so that it runs holding that
		// rule.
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

	public static IAdaptable createAdaptable(final Log log,
			final Shell shell) {
		// Returns null when there is neither a log nor a shell to adapt to.
		if (log == null && shell == null) {
			return null;
		}

		return new IAdaptable() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object getAdapter(Class adapter) {
				if (adapter == Shell.class) {
					return shell;
				} else if (adapter == Log.class) {
					return log;
				}

				return null;
			}
		};
	}

	public IStatus executeInUi(Command<?> command, Log log)
			throws CommandFactory.OperationException {

		IStatus result;

		if (PlatformUI.isWorkbenchRunning()) {
			if (Display.getCurrent() != null) {
				try {
					final IStatus[] statuses = new IStatus[1];
					ModelUiRunner.runWithProgress(createOperation(command,
							log,
							UmlLabPlugin.getModalShell(),
							statuses));
					// The status produced inside the runnable is checked here, on the UI thread.
					result = service.checkStatus(statuses[0]);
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
				// This branch means the workbench is running but the caller is off the UI thread.
				// SWT.error always throws, so the null assignment is never reached.
				SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
				result = null;
			}
		} else {
			IStatus status;
			// Without a workbench the command runs headless, with no monitor.
			status = service.runHeadless(command, null, log);

			result = service.checkStatus(status);
		}

		return result;
	}
}
