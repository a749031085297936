package com.velmetia.umllab.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * Specialized {@code Runnable} that has access to a shell provided when it is
 * run by the {@link UmlLabPlugin#runAsync(ShellRunnable)} or
 * {@linkplain UmlLabPlugin#runSync(ShellRunnable) runSync()} method.
 * This class is intended to facilitate code that
 * needs a {@link Shell} to execute (e.g., in an SWT/JFace {@code Dialog} of some sort)
 * to be able to be safely run from non-{@linkplain org.eclipse.swt.widgets.Display#getCurrent() UI} threads.
 */
public abstract class ShellRunnable implements Runnable {

	/**
	 * Set by UmlLabPlugin.runWithShell just before run() is called and null until then, so
	 * subclasses should read it only from inside run().
	 */
	private Shell shell;

	public ShellRunnable() {
		super();
	}

	public Shell getShell() {
		return shell;
	}

	public void setShell(Shell shell) {
		this.shell = shell;
	}
}
