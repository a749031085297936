/*
 * Extends the summary wizard page with a read-only summary field. When the page is restored, both
 * texts are refilled from the wizard's details page.
 */
package com.velmetia.bugreport2;

import com.velmetia.feedback.SummaryWizardPage;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SummaryPage extends SummaryWizardPage {

	private final ReportBugWizard wizard;
	private Text summaryText2;

	public SummaryPage(ReportBugWizard wizard) {
		this.wizard = wizard;
	}
	
	@Override
	protected void restoreOriginal() {
		// Restoring copies the issue description and summary back from the details page, relays
		// out the text, and disables the restore button.
		summaryText.setText(wizard.getDetailsPage().getIssueDescription());
		summaryText.getParent().layout();
		restoreButton.setEnabled(false);
		summaryText2.setText( wizard.getDetailsPage().getSummary() );		
	}
	
	@Override
	protected void createDetailsControls(Composite root) {
		// Two columns, with the label first and the read-only field beside it.
		root.setLayout(new GridLayout(2, false));
		Label label = new Label(root, SWT.NONE);
		label.setText("Summary:");
		GridDataFactory.swtDefaults().applyTo(label);
		// Created only here, so createDetailsControls must run before restoreOriginal.
		summaryText2 = new Text(root, SWT.READ_ONLY);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(summaryText2);
	}
	
	
}
