/*
 * Wraps a single GEF Command in a Commands operation, built through the Factory or the constructor
 * from Parameters that hold the command, and takes its label from that command. The execution mode
 * comes from the command itself when it is a DiagramCommand. At execution the command runs on the
 * display thread of a shell, found through the info adapter or else the default shell, or inline
 * when there is no shell at all. The result is the DiagramCommand's status, OK, or an ERROR status
 * built from a RuntimeException.
 */
package com.velmetia.commands;

import com.velmetia.obf.gefcommands.DiagramCommand;
import com.velmetia.obf.operations.Commands;
import com.velmetia.obf.ui.UiExecutor;
import com.velmetia.obf.threading.ThreadUtils;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Operation that executes the GEF command embedded in its parameters.
 */
public final class CommandOperation extends Commands<CommandOperation.Parameters> {

    /**
     * Static factory implementation for {@link CommandOperation}.
     */
    public static final class Factory extends
            Commands.Factory<CommandOperation, Parameters> {
        @Override
        public CommandOperation create(Parameters parameters) {
            return new CommandOperation(parameters);
        }
    };

    /**
     * Parameters of the {@link CommandOperation}.
     */
    public static class Parameters extends Commands.BaseParameters {
        public final Command command;

        public Parameters(Command command) {
            this.command = command;
        }
    };


    public CommandOperation(Parameters parameters) {
        super("Command Operation", parameters); //$NON-NLS-1$
        // The command is read here, so Parameters holding a null command fail at construction with
        // a NullPointerException rather than later at execution.
        setLabel(parameters.command.getLabel());
    }

    @Override
    protected ExecutionMode getExecutionMode() {
        // Any command that is not a DiagramCommand gets ExecutionMode.DEFAULT, and so does a null
        // command, because instanceof is false for null.
        if (getParameters().command instanceof DiagramCommand) {
            return ((DiagramCommand) getParameters().command)
                    .getExecutionMode();
        }

        return ExecutionMode.DEFAULT;
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        final Command command = getParameters().command;

        try {
            Shell shell = findShell(info);
            if (shell != null) {
                Display display = shell.getDisplay();
                // When the caller is already on the shell's display thread, the command runs
                // inline; from any other thread it is handed to ThreadUtils.runSync with that
                // display.
                if (display.getThread() == Thread.currentThread()) {
                    command.execute();
                } else {
                    ThreadUtils.runSync(display, new Runnable() {
                        @Override
                        public void run() {
                            command.execute();
                        }
                    });
                }
            } else {
                command.execute();
            }

            if (command instanceof DiagramCommand) {
                IStatus result = ((DiagramCommand) command).getStatus();
                // A DiagramCommand that reports a null status is treated as success and falls
                // through to OK_STATUS.
                if (result != null) {
                    return result;
                }
            }

            return Status.OK_STATUS;
        } catch (RuntimeException e) {
            return new Status(IStatus.ERROR, "com.velmetia.diagrams.editor", e.getMessage(), e); //$NON-NLS-1$
        }
    }

    private Shell findShell(IAdaptable info) {
        // A null info, or one without a Shell adapter, falls back to the default shell from
        // UiExecutor.
        Object shell = info == null ? null : info.getAdapter(Shell.class);
        if (shell != null) {
            return (Shell) shell;
        }

        return UiExecutor.getDefaultShell();
    }
}
