/*
 * Three-page wizard that collects an issue description, attachment choices and a final editable
 * report, then hands the result to a background job. The BugReport context is shared with
 * IssuePage and the attachment page. canFinish gates Finish on a complete summary and, when
 * attachments exist, on the attachment page having been shown. performFinish may ask the user to
 * confirm that attachments will be excluded and, if they decline, returns to the attachment page;
 * otherwise it packs the message, email and permitted attachments into ReportData and schedules a
 * SendReportJob.
 */
package com.velmetia.bugreport.ui;

import com.velmetia.feedback.Attachment;
import com.velmetia.bugreport.AttachmentWizardPage;
import com.velmetia.feedback.BugReport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;

public class ReportWizard extends Wizard {
    
    private final BugReport context;
    
    private IssuePage issuePage;
    private AttachmentWizardPage attachmentPage;
    private ContactPage contactPage;

    public ReportWizard(BugReport context) {
        super();
        // A null argument becomes an empty BugReport, so getContext never returns null.
        this.context = (context != null) ? context : new BugReport(null);
        setWindowTitle("Report Bug Wizard");
    }
    
    /**
     * Adds an attachment to the report wizard
     * 
     * @param item the attachment to add
     */
    public void addAttachment(Attachment item) {
    	// Needs addPages to have run, because attachmentPage refreshes the viewer; an item already
    	// in the collection is ignored, so adding it twice neither duplicates nor re-checks it.
    	Collection <Attachment> existing = getContext().getAttachments();
    	if (!existing.contains(item)) {
    		existing.add(item);
    		attachmentPage.getAttachmentViewer().refresh();
    		attachmentPage.getAttachmentViewer().setChecked(item, true);
    	}
    }
    

    @Override
    public void addPages() {
        addPage(issuePage = new IssuePage(this));
        addPage(attachmentPage = new AttachmentWizardPage(getContext()));
        addPage(contactPage = new ContactPage(this));
    }

    @Override
    public boolean performFinish() {
        boolean hasAttachments = !context.getAttachments().isEmpty();
        boolean hasApproved = !attachmentPage.getCheckedAttachments().isEmpty();
        boolean hasPermits = attachmentPage.isSubmitSelected();
        boolean disregardHint = false;
        // The prompt appears only when attachments exist and either submission is not permitted or
        // it is permitted with nothing checked; with permission and at least one checked file the
        // prompt is skipped.
        if ((hasAttachments && !hasPermits) || (hasAttachments && hasPermits && !hasApproved)) {
            String message;
            // Example: files checked but permission unticked takes this branch; nothing checked,
            // whether permitted or not, takes the else branch.
            if ((hasAttachments && !hasPermits) && hasApproved) { // Files are selected, but their submission
                                                                  // was not explicitly permitted.
                message = "One or more files have been attached to this report, but you have not approved "
                        + "their submission. Are you sure to exclude the file(s) from the report?";
            } else {
                message = "One or more files may be attached to this report, but you have not selected any. "
                        + "Note, this would help us resolving this issue. Are you sure to exclude the file(s) from "
                        + "the report?";
            }

            // Answering No means the user does not want to exclude the files, so finishing is
            // cancelled and the attachment page is shown again.
            if (MessageDialog.openQuestion(getShell(), "Approval of attachments", message) == Boolean.FALSE) {
                disregardHint = true;
            }
        }

        if (disregardHint) {
            getContainer().showPage(this.attachmentPage);
            return false;
        }
        
        ReportData reportData = new ReportData();
        reportData.setMessage(contactPage.getText());
        reportData.setEmail(contactPage.getEmail());
        // Checked attachments are dropped unless submission was permitted, so a user who confirmed
        // the exclusion sends no files.
        List<Attachment> attachmentList = hasPermits ? attachmentPage.getCheckedAttachments() : Collections.emptyList();
        reportData.setAttachments(attachmentList);

        // Sending runs as a background job, so the dialog closes without waiting for the upload,
        // and any failure surfaces only through the job's status.
        new SendReportJob(reportData).schedule();

        return true;
    }

    @Override
    public boolean canFinish() {
        // attachmentPage is null before addPages runs; the empty-attachments test comes first, so
        // a report without attachments can finish without visiting that page.
        if (getIssuePage().isPageComplete() && (context.getAttachments().isEmpty() || ((attachmentPage != null) && attachmentPage.wasShown()))) {
            return true;
        } else {
            return false;
        }
    }

    public IssuePage getIssuePage()  { return issuePage; }
    public BugReport getContext()         { return context; }
}
