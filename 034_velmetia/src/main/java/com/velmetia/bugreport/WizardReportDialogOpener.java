/*
 * Implements ReportDialogOpener by creating a ReportDialog for the given report and shell and
 * setting its page size to 600 by 500 before opening it.
 */
package com.velmetia.bugreport;

import com.velmetia.feedback.BugReport;
import com.velmetia.feedback.ReportDialogOpener;

import org.eclipse.swt.widgets.Shell;

public class WizardReportDialogOpener implements ReportDialogOpener
{
   @Override
   public void open(BugReport context, Shell shell) {
      ReportDialog dlg = new ReportDialog(shell, context);
      dlg.setPageSize(600, 500);
      dlg.open();
   }
}
