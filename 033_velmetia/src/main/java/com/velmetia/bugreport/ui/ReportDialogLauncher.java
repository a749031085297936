/*
 * Shows the bug report wizard in a dialog over the given shell.
 */
package com.velmetia.bugreport.ui;

import com.velmetia.feedback.BugReport;
import com.velmetia.bugreport.ReportDisplayer;

import org.eclipse.swt.widgets.Shell;

public class ReportDialogLauncher implements ReportDisplayer {

    @Override
    public void show(BugReport bugReport, Shell parentShell)  {
        ReportWizardDialog reportDialog = new ReportWizardDialog(parentShell, bugReport);
        // The size is set before open so the dialog is built with room for 600 by 500 pixel pages.
        reportDialog.setPageSize(600, 500);
        reportDialog.open();
    }

}
