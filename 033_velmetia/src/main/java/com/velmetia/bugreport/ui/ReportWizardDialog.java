/*
 * Wraps a new ReportWizard built from the given report in a standard JFace wizard dialog; the
 * createContents override only delegates to the superclass and returns its control.
 */
package com.velmetia.bugreport.ui;

import com.velmetia.feedback.BugReport;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ReportWizardDialog extends WizardDialog {
    
    public ReportWizardDialog(Shell parentShell, BugReport bugReport) {
        super(parentShell, new ReportWizard(bugReport));
    }
    
    @Override
    protected Control createContents(final Composite container) {
        
        Control rv = super.createContents(container);
        
        return rv;
    }
}
