/*
 * Adapts a GEF Command so it runs as a UmlCommand. The Factory builds the operation from
 * Parameters that hold the command, and the constructor copies the command's label. The access
 * mode comes from the command when it is a StatusCommand and is WRITE otherwise. doExecute finds a
 * Shell, first from the info adaptable and then from the active shell, and that shell's display
 * decides which thread runs the command. A StatusCommand's non-null status becomes the result, and
 * any RuntimeException is returned as an ERROR status instead of propagating.
 */
package com.velmetia.commands;


import com.velmetia.command.StatusCommand;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.saveables.ModelUiRunner;
import com.velmetia.obf.ui.DisplayUtil;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * An operation that wraps {@link Command}s.
 */
public final class CommandOperation extends UmlCommand<CommandOperation.Parameters>
{

    public static final class Factory extends UmlCommand.UmlCommandFactory<CommandOperation, CommandOperation.Parameters>
    {

        @Override
        public CommandOperation create(CommandOperation.Parameters parameters)
        {
            return new CommandOperation(parameters);
        }
    }

    public static class Parameters extends UmlCommand.UmlCommandArguments
    {

        public final Command command;

        public Parameters(Command command)
        {
            this.command = command;
        }
    }


    public CommandOperation(CommandOperation.Parameters parameters)
    {
        super("Command Operation", parameters);

        // The label is read from the wrapped command at construction, so the parameters and their
        // command must both be non-null before the operation is created.
        setLabel(parameters.command.getLabel());
    }

    @Override
    protected UmlCommand.AccessMode defaultAccessMode()
    {
        // A StatusCommand supplies its own access mode through getCategory, and every other
        // Command is treated as WRITE.
        if (getData().command instanceof StatusCommand)
        {
            return ((StatusCommand)getData().command).getCategory();
        }
        return UmlCommand.AccessMode.WRITE;
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
    {
        final Command command = getData().command;

        try
        {
            // The shell only chooses the executing thread. When there is neither an adapter nor an
            // active shell, the command runs directly on the calling thread.
            Shell shell = findShell(info);
            if (shell != null)
            {
                Display display = shell.getDisplay();
                // On the display's own thread the command runs directly; from any other thread it
                // is handed to ModelUiRunner for that display.
                if (display.getThread() == Thread.currentThread())
                {
                    command.execute();
                }
                else
                {
                    ModelUiRunner.runOnDisplay(display, new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            command.execute();
                        }

                    });
                }
            }
            else
            {
                command.execute();
            }

            // The status is read after execute, so a StatusCommand can report the outcome of this
            // run. A null status falls through to OK.
            if (command instanceof StatusCommand)
            {
                IStatus status = ((StatusCommand)command).getStatus();
                if (status != null)
                {
                    return status;
                }
            }

            return Status.OK_STATUS;
        }
        catch (RuntimeException e)
        {
            // Only RuntimeExceptions are caught. The message may be null, and the exception itself
            // is kept as the status cause under the fixed plug-in id.
            return new Status(IStatus.ERROR, "com.velmetia.diagrams.editor", e.getMessage(), e);
        }
    }

    private Shell findShell(IAdaptable info)
    {
        // A Shell adapter from the caller's info takes precedence. A null info goes straight to
        // DisplayUtil.getActiveShell, whose result doExecute still checks for null.
        Shell shell = info == null ? null : info.getAdapter(Shell.class);
        if (shell != null)
        {
            return shell;
        }

        return DisplayUtil.getActiveShell();
    }
}
