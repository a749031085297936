package com.velmetia.obf.workbench;

import org.eclipse.swt.widgets.Shell;

/**
 * A runnable that gets the shell that is provided by
 * {@link UmlLabPlugin#getModalShell()} injected. Sub-classes must implement
 * {@link Runnable#run()} and can access the injected shell via
 * {@link #getShell()}.
 * 
 * @see UmlLabPlugin#asyncRunWithShell(ShellRunnable)
 * @see UmlLabPlugin#syncRunWithShell(ShellRunnable)
 */
public abstract class ShellRunnable implements Runnable {
    /**
     * Assigned by the run-with-shell helpers before run() is called, so it is null in any run()
     * that is invoked some other way.
     */
    private Shell shell;

    public Shell getShell() {
        return shell;
    }

    public void setShell(Shell shell) {
        this.shell = shell;
    }
}
