/*
 * Shows the bug-report wizard in a dialog. The constructor wraps the given report in a new report
 * wizard, and creating the contents is left entirely to the base wizard dialog.
 */
package com.velmetia.bugreport2;

import com.velmetia.feedback.BugReport;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog for reporting an error.
 */
public class ReportWizardDialog extends WizardDialog {

	public ReportWizardDialog(Shell parentShell, BugReport bugReport) {
		super(parentShell, new ReportBugWizard(bugReport));
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);

		return contents;
	}
}
