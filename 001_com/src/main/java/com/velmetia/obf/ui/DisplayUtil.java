package com.velmetia.obf.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Finds the display, shell and workbench window to work with.
 */
public class DisplayUtil {

	/**
	 * The current thread's display, or else the workbench display if a workbench is running;
	 * null if there is neither.
	 */
	public static Display getStandardDisplay() {
		Display result = Display.getCurrent();
		if (result == null && PlatformUI.isWorkbenchRunning()) {
			result = PlatformUI.getWorkbench().getDisplay();
		}
		return result;
	}

	/**
	 * The active workbench window, or null if there is none or no workbench runs.
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
	}

	/**
	 * The shell of the active workbench window, or null.
	 */
	public static Shell getActiveShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}
}
