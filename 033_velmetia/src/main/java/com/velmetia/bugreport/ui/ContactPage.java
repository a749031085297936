/*
 * Builds the final, editable report text for the last wizard page: a template bundled with the
 * plugin is read, its summary and description placeholders are filled from the IssuePage of the
 * shared ReportWizard, and the result is placed in the inherited summary text area.
 * restoreOriginal regenerates that text and copies the contact email from IssuePage into this
 * page's own email field. createDetailsControls creates that field, so it must run before
 * restoreOriginal or getEmail.
 */
package com.velmetia.bugreport.ui;

import com.velmetia.bugreport.MessageTemplate;
import com.velmetia.feedback.SummaryWizardPage;
import com.velmetia.bugreport.ReportingPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Scanner;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ContactPage extends SummaryWizardPage {

	private static final String TEMPLATE_NAME = "error-report.tpl";

    private final ReportWizard wizard;

	private Text emailText;

    public ContactPage(ReportWizard wizard)  {
        super();
        this.wizard = wizard;
    }

    @Override
    protected void restoreOriginal() {
        summaryText.setText(buildReportBody());
        // Lays out the parent again so the composite resizes to fit the regenerated text.
        summaryText.getParent().layout();
        restoreButton.setEnabled(false);
        // The email is copied from IssuePage, so an address typed on that earlier page reappears
        // here after a restore.
        emailText.setText(this.wizard.getIssuePage().getEmail());
    }
    
    /**
     * Returns the filled template, or null when the template cannot be opened or read; that
     * failure is logged to the plugin's log rather than thrown.
     */
    private String buildReportBody() {

    	String rv = null;
        try {
        	// open the template file bundled with the plugin
        	InputStream reader = new URL(
        			MessageFormat.format(
        					"platform:/plugin/{0}/templates/{1}",
        					ReportingPlugin.getInstance().getBundle().getSymbolicName(),
        					TEMPLATE_NAME)).openConnection().getInputStream();
        	StringWriter buffer = new StringWriter();
        	// println ends every copied line with the platform line separator, so a template whose
        	// last line lacks a newline still gets one.
        	PrintWriter w = new PrintWriter(buffer);
        	
        	// copy the template line by line into the buffer
        	try (Scanner scan = new Scanner(reader)) {
        		while( scan.hasNextLine() ) {
        			w.println(scan.nextLine());
        		}
        	}
		
        	// give the message template the content of the file it read; set up placeholders 
        	MessageTemplate mTemplate = new MessageTemplate(buffer.toString());
        	// Both values are read from IssuePage at call time, so the text reflects the latest
        	// summary and description typed there.
        	mTemplate.addPlaceholder("summary", wizard.getIssuePage().getSummary());
    		mTemplate.addPlaceholder("description", wizard.getIssuePage().getDescription());
    		rv = mTemplate.format();

        } catch (IOException e) {
    		ReportingPlugin
				.getInstance()
				.getLog()
				.log( new Status(
						IStatus.ERROR, 
						ReportingPlugin.getInstance().getBundle().getSymbolicName(),
						"Problem occured while trying to prepare template based bug report for EMail reporting.", e));
        }
        
        return rv;
    }
    

    @Override
    protected void createDetailsControls(Composite summaryHeader) {
    	
    	// Two columns: the label keeps its natural width and the email field stretches
    	// horizontally to fill the rest of the row.
    	summaryHeader.setLayout(new GridLayout(2, false));
    	
    	Label label = new Label(summaryHeader,SWT.NONE);
    	label.setText("Contact E-Mail:");
    	GridDataFactory.swtDefaults().applyTo(label);
    	
    	emailText = new Text(summaryHeader,SWT.BORDER);
    	GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(emailText);
    }
    
    /**
     * Valid only after createDetailsControls has created the field.
     */
    public String getEmail() {
    	return emailText.getText();
    }

}
