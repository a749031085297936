/*
 * Lets a user send a selected log view entry to the registered report displayer. selectionChanged
 * stores the selected LogEntry objects, wrapped as statuses, and run takes the first of them and
 * has the displayer show a bug report for it on the UI thread. Nothing happens when no displayer
 * is registered or the stored selection held no log entries.
 */
package com.velmetia.obf.logview;

import com.velmetia.bugreport.LogEntryStatus;
import com.velmetia.feedback.BugReport;
import com.velmetia.bugreport.ReportDisplayer;
import com.velmetia.bugreport.ReportDisplayerRegistry;
import com.velmetia.obf.workbench.UmlLabPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.internal.views.log.LogEntry;

public class LogStatusViewAction implements IViewActionDelegate {
	/**
	 * Starts empty, so run does nothing until a selection with log entries has arrived.
	 */
	private List<IStatus> selectedStatuses = Collections.emptyList();
   
	public void init(IViewPart viewPart) {
    	
    }

    public void run(IAction action) {
        final ReportDisplayer displayer = ReportDisplayerRegistry.getInstance().getDisplayer();
        if (displayer != null) {
            if (!selectedStatuses.isEmpty()) {
                final Shell shell = UmlLabPlugin.getDialogShell();
                // Only the first selected log entry is reported
                final IStatus status = selectedStatuses.iterator().next();
                // The report is shown later on the UI thread, with the status taken now.
                shell.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        displayer.show(new BugReport(status), shell);
                    }
                });
            }
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        // Selections of any other kind leave the previously stored list in place.
        if (selection instanceof StructuredSelection) {
        	selectedStatuses = collectStatuses((StructuredSelection) selection);
        }
    }
    
    private List<IStatus> collectStatuses(StructuredSelection selection) {
        // Sized to the whole selection, although only log entries are kept.
        List<IStatus> statuses = new ArrayList<IStatus>(selection.size());
        for (Object o : selection) {
            // Other selected items are skipped, so a selection with no log entries yields an empty
            // list and disables reporting.
            if (o instanceof LogEntry) {
                statuses.add(new LogEntryStatus((LogEntry) o));
            }
        }
        return statuses;
    }   
}
