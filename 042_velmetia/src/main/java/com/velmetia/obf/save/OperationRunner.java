package com.velmetia.obf.save;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.workbench.UmlLabPlugin;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.saveables.ModelUiRunner;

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
 * Service for running operation on models with progress monitor.
 */
public class OperationRunner implements OperationExecutor.OperationRunner {

    private final OperationExecutor operationService;
    public OperationRunner() {
        super();
        operationService = OperationExecutor.getInstance();
    }

    public static OperationRunner getInstance() {
        return (OperationRunner) com.velmetia.uml.messages.UmlLabPlugin.getInstance().getOperationManagerFrontend();
    }

    /**
     * @return true if current thread is UI thread in a running workbench
     */
    private boolean isUiThread() {
        // Both a running workbench and a display bound to the current thread are required.
        return PlatformUI.isWorkbenchRunning() && Display.getCurrent() != null;
    }

    public <P extends UmlCommand.UmlCommandArguments> IStatus runOperation(P request, StatusLog logger) throws OperationExecutor.OperationException {
        return runInWorkbench(operationService.createOperation(request), logger);
    }

    /**
     * The unchecked cast means the caller's O must match the command that createCommand builds;
     * otherwise a ClassCastException surfaces at the caller.
     */
    public <P extends UmlCommand.UmlCommandArguments, O extends UmlCommand<P>> O runAndGet(P request) throws OperationExecutor.OperationException {
        @SuppressWarnings("unchecked")
        O result = (O) operationService.createOperation(request);
        runInWorkbench(result, StatusLog.getInstance());
        return result;
    }

    /**
     * Execute a command with a progress monitor.
     * <p>
     * If current thread is the UI thread of a running workbench, runs with the modal shell.
     * 
     * @param command
     *            the command to be executed
     * @param logger
     *            an optional logger for the command
     * @param monitor
     *            the progress monitor, used when run outside the UI thread
     * @return the status of the operation
     * 
     * @throws OperationExecutor.OperationException
     *             in case of execution errors
     */
    public IStatus execute(UmlCommand<?> command, StatusLog logger, IProgressMonitor monitor) throws OperationExecutor.OperationException {

        // On the UI thread the command runs under a progress dialog and the given monitor is
        // ignored. Other threads execute directly with that monitor.
        if (isUiThread()) {
            return runInWorkbench(command, logger);
        } else {
            return operationService.runOperation(command, monitor, logger);
        }

    }

    public <P extends UmlCommand.UmlCommandArguments> IStatus execute(P request, StatusLog logger, IProgressMonitor monitor) throws OperationExecutor.OperationException {

        // Same split as the command form of execute. Only off the UI thread is the given monitor used.
        if (isUiThread()) {
            return runOperation(request, logger);
        } else {
            return operationService.runOperation(request, monitor, logger);
        }
    }

    private IRunnableWithProgress createOperationRunnable(final UmlCommand<?> command, final StatusLog logger, final Shell shell, final IStatus[] statuses) throws CoreException {
        // The active command, editing domain and transaction are captured before the runnable is
        // built, from the calling thread's state.
        final UmlCommand<?> context = operationService.currentOperation();
        final InternalTransactionalEditingDomain domain = operationService.getEditingDomain();
        final Transaction tx = TransactionUtils.getActiveTransaction(domain);
        final IAdaptable adaptable = createAdaptable(logger, shell);

        final IProgressMonitor[] monitors = new IProgressMonitor[1];
        final Runnable runnable = new Runnable() {

            public void run() {
                try {
                    // monitors[0] is filled by the progress runnable just before this code runs.
                    statuses[0] = operationService.runNested(command, adaptable, context, monitors[0]);
                } catch (ExecutionException ee) {
                    statuses[0] = new Status(IStatus.ERROR, "com.velmetia.umllab", ee.getLocalizedMessage(), ee);
                } catch (RuntimeException e) {
                    // Runtime exceptions propagate. Only ExecutionException is turned into an
                    // error status.
                    throw e;
                }
            }
        };

        // When the caller holds a transaction, the runnable is made privileged so that it may use
        // that transaction even from another thread.
        final Runnable privileged = tx == null ? runnable : domain.createPrivilegedRunnable(runnable);

        IRunnableWithProgress runWithProgress = new IRunnableWithProgress() {

            public void run(IProgressMonitor monitor) {
                // Wrap the progress monitor so that cancelling is done on the
                // shell's UI thread, but only if we have a shell
                IProgressMonitor wrapped = monitor;
                if (shell != null) {
                    wrapped = new ProgressMonitorWrapper(monitor) {

                        @Override
                        public void setCanceled(final boolean value) {
                            final Display display = shell.getDisplay();
                            if (display.getThread() == Thread.currentThread()) {
                                super.setCanceled(value);
                            } else {
                                display.syncExec(new Runnable() {

                                    public void run() {
                                        setCanceled(value);
                                    }
                                });
                            }
                        }
                    };
                }
                monitors[0] = wrapped;
                privileged.run();
            }
        };

        // With a scheduling rule, the work is wrapped in a WorkspaceModifyOperation, which holds
        // that rule while it runs.
        ISchedulingRule resource = command.getSchedulingRule();
        if (resource == null) {
            return runWithProgress;
        }
        return new WorkspaceModifyOperation(resource) {

            protected void execute(IProgressMonitor mon) throws CoreException, InvocationTargetException, InterruptedException {
                runWithProgress.run(mon);
            }
        };
    }

    /**
     * Returns null when both are null. Otherwise the adaptable answers only Shell and StatusLog,
     * either of which may be null.
     */
    public static IAdaptable createAdaptable(final StatusLog logger, final Shell shell) {
        if (logger == null && shell == null) {
            return null;
        }
        return new IAdaptable() {

            public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
                if (adapter == Shell.class) {
                    return shell; // may be null
                }
                if (adapter == StatusLog.class) {
                    return logger; // may be null
                }
                return null;
            }
        };
    }

    public IStatus runInWorkbench(UmlCommand<?> command, StatusLog logger) throws OperationExecutor.OperationException {

        if (PlatformUI.isWorkbenchRunning()) {
            if (Display.getCurrent() == null) {
                // SWT.error throws, so calling this off the UI thread while the workbench runs
                // fails immediately.
                SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
            }

            // pass in the modal shell for the runnable
            try {
                IStatus[] result = new IStatus[1];
                // The runnable stores the command's status in result[0], which handleStatus then
                // processes.
                ModelUiRunner.runWithProgress(createOperationRunnable(command, logger, UmlLabPlugin.getModalShell(),result));
                return operationService.unwrapStatus(result[0]);
            } catch (InvocationTargetException e) {
                UmlLabLogger.getInstance().logUnexpected(e);
                return new Status(IStatus.ERROR, "com.velmetia.umllab", e.getLocalizedMessage(), e);
            } catch (InterruptedException e) {
                UmlLabLogger.getInstance().logUnexpected(e);
                return new Status(IStatus.ERROR, "com.velmetia.umllab", e.getLocalizedMessage(), e);
            } catch (CoreException e) {
                return new Status(IStatus.ERROR, "com.velmetia.umllab", e.getLocalizedMessage(), e);
            }
        }
        // Without a running workbench, the command executes directly with no progress monitor.
        IStatus status = operationService.runOperationSafely(command, null, logger);
        return operationService.unwrapStatus(status);
    }
}
