/*
 * Opens a JFace wizard dialog around a new ReportWizard built for the given bug report;
 * createContents only delegates to the superclass.
 */
package com.velmetia.bugreport;

import com.velmetia.feedback.BugReport;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ReportDialog extends WizardDialog {

	public ReportDialog(Shell parentShell, BugReport bugReport) {
		super(parentShell, new ReportWizard(bugReport));
	}

	@Override
	protected Control createContents(Composite parent) {
		return super.createContents(parent);
	}
}
