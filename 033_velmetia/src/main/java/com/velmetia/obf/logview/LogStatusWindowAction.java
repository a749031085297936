/*
 * Opens the registered report displayer with no bug report attached, parented to the workbench
 * window's shell. The window must first have been stored by init, since run does nothing while it
 * is null.
 */
package com.velmetia.obf.logview;

import com.velmetia.bugreport.ReportDisplayerRegistry;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class LogStatusWindowAction implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow workbenchWindow;

	public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
        this.workbenchWindow = window;
    }

    public void run(IAction action) {
        if (workbenchWindow != null) {
            // Passes null as the report, so no log entry is attached.
            ReportDisplayerRegistry.getInstance().getDisplayer().show(null, workbenchWindow.getShell());
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }    
}
