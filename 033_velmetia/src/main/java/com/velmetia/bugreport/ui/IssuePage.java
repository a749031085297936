/*
 * First wizard page, where the user enters a required summary, an optional contact email and a
 * free description. While the controls are built, a DetailsTextFiller prefills the summary and
 * description fields, and also the cause into the description field, from the wizard's BugReport
 * context. Each summary edit makes the wizard container re-evaluate its buttons, which consults
 * isPageComplete. The getters read straight from the widgets, so apart from getEmail they work
 * only after createControl has run.
 */
package com.velmetia.bugreport.ui;

import com.velmetia.feedback.DetailsTextFiller;
import com.velmetia.feedback.StatusFormatter;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class IssuePage extends WizardPage {
    
    private static final String issueTitle = "Issue description";

    private Text descriptionText;
    private Text summaryText;
    private Text emailText;
    private DetailsTextFiller binder;
    
    final ReportWizard wizard;

    public IssuePage(ReportWizard wizard)  {
        super(issueTitle);
        this.wizard = wizard;
        
        StatusFormatter formatter = new StatusFormatter();
        // The filler is created once per page with its own StatusFormatter and is used only in
        // createControl.
        binder = new DetailsTextFiller(formatter);
    }

    public void createControl(final Composite parent)  {
        setTitle(issueTitle);
        
        // A context without a status gets a general prompt; otherwise no message is set here.
        if (wizard.getContext().getStatus() == null) {
            setMessage("Please describe the issue you experienced below.");
        }
        
        Composite container = new Composite(parent, SWT.NONE);
        // Two columns let the email field sit beside its label while every other row spans both
        // columns.
        GridLayout containerLayout = new GridLayout(2, false);
        container.setLayout(containerLayout);
        GridDataFactory.fillDefaults().span(2, 0).grab(true, true).applyTo(container);
        
        Label summaryLabel = new Label(container, SWT.NONE);
        summaryLabel.setText("Issue summary (required):");
        GridDataFactory.swtDefaults().grab(true, false).span(2, 1).applyTo(summaryLabel);
        
        summaryText = new Text(container, SWT.BORDER);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).applyTo(summaryText);
        
        Label emailLabel = new Label(container, SWT.NONE);
        emailLabel.setText("Contact email:");
        GridDataFactory.swtDefaults().applyTo(emailLabel);
        
        emailText = new Text(container, SWT.BORDER);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1).applyTo(emailText);
        
        Link emailHint = new Link(container, SWT.NONE);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).applyTo(emailHint);
        emailHint.setText("Optional - For further inquiry and to inform you about status updates of this report. Note that you don't need to supply any address.");
        
        Label descriptionLabel = new Label(container, SWT.NONE);
        descriptionLabel.setText("Issue description:");
        // The description label reuses the summary label's layout data and adds a 10-pixel
        // vertical indent to set the lower block apart.
        GridDataFactory.createFrom((GridData) summaryLabel.getLayoutData()).indent(0, 10).grab(true, false).span(2, 1)
                .applyTo(descriptionLabel);

        descriptionText = new Text(container, SWT.V_SCROLL | SWT.BORDER | SWT.WRAP | SWT.MULTI);
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(descriptionText);

        // ReportWizard replaces a null context with an empty BugReport, so this branch runs
        // whenever the page is created through that wizard.
        if (wizard.getContext() != null) {
            binder.fillSummary(wizard.getContext(), summaryText);
            binder.fillDescription(wizard.getContext(), descriptionText);
            binder.fillCause(wizard.getContext(), descriptionText);
        }
        
        // Without this listener the wizard buttons would keep the state they had before the user
        // typed a summary.
        summaryText.addModifyListener(new ModifyListener() {
            
            public void modifyText(ModifyEvent e) {
                getWizard().getContainer().updateButtons();
            }
        });
        
        setControl(container);
    }
    
    public String getDescription()    { return descriptionText.getText(); }
    public String getSummary()        { return summaryText.getText(); }
    /**
     * Returns null before createControl has created the field, whereas the other getters require
     * the widgets to exist.
     */
    public String getEmail()        {
        if (emailText != null) return emailText.getText();
        return null;
    }
    
    /**
     * The trimmed summary needs at least three characters: "ab" or "  ab " keeps the page
     * incomplete, while "abc" completes it.
     */
    public boolean isPageComplete() {
        if ((summaryText.getText() == null) || (summaryText.getText().trim().length() <= 2))
            return false;
        return  true;
    }
}
