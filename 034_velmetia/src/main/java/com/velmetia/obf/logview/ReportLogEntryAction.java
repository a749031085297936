package com.velmetia.obf.logview;

import com.velmetia.feedback.BugReport;
import com.velmetia.feedback.LogEntryStatus;
import com.velmetia.feedback.ReportDialogOpener;
import com.velmetia.feedback.ReportServiceLocator;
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

/**
 * This action opens the report bug dialog giving the user a chance to report an
 * event on the Error Log View.
 */
public class ReportLogEntryAction implements IViewActionDelegate {

	/**
	 * The list starts empty, so run does nothing until a structured selection arrives.
	 */
	private List<IStatus> selectedStatuses = Collections.emptyList();

	@Override
	public void init(IViewPart view) {
	}

	@Override
	public void run(IAction action) {
		final ReportDialogOpener dialogOpener = ReportServiceLocator.getInstance().getDialogOpener();
		// Nothing happens when no dialog opener is registered or no log entry is selected.
		if (dialogOpener != null && !selectedStatuses.isEmpty()) {
			final Shell shell = UmlLabPlugin.getDialogShell();
			// Only the first selected status is reported, even when several are selected.
			final IStatus status = selectedStatuses.iterator().next();
			// The dialog opens later on the UI thread. The status is taken when the runnable
			// is scheduled, not when it executes.
			shell.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					dialogOpener.open( new BugReport(status), shell );
				}
			});
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Any other selection type leaves the previous list in place.
		if (selection instanceof StructuredSelection) {
			selectedStatuses = toStatuses((StructuredSelection) selection);
		}
	}

	private List<IStatus> toStatuses(StructuredSelection selection) {
		List<IStatus> statusList = new ArrayList<IStatus>(selection.size());
		for (Object selectedObject : selection) {
			// Items that are not log entries are skipped, so the result may be empty.
			if (selectedObject instanceof LogEntry) {
				statusList.add(new LogEntryStatus((LogEntry) selectedObject));
			}
		}
		return statusList;
	}

}
