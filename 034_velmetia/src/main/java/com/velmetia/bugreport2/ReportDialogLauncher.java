/*
 * Opens a wizard dialog for the given bug report under the parent shell, with its page size set to
 * 600 by 500 before it is shown.
 */
package com.velmetia.bugreport2;

import com.velmetia.feedback.BugReport;
import com.velmetia.feedback.ReportDialogOpener;

import org.eclipse.swt.widgets.Shell;

/**
 * Opens the dialog for reporting errors.
 */
@Deprecated
public class ReportDialogLauncher implements ReportDialogOpener {

	@Override
	public void open(BugReport bugReport, Shell parentShell) {
		ReportWizardDialog wizardDialog = new ReportWizardDialog(parentShell,
				bugReport);
		wizardDialog.setPageSize(600, 500);

		wizardDialog.open();
	}
}
