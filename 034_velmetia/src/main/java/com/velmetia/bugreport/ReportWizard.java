/*
 * Drives the bug report wizard, whose issue, attachments and contact pages share one BugReport
 * context that is never null, because a null argument is replaced by an empty report. Finish is
 * allowed once the summary is valid and, if the context has attachments, once the attachments page
 * has been shown. Finishing may ask the user to confirm excluded attachments, then packs the
 * message, email and chosen attachments into ReportData for a background SubmitReportJob.
 */
package com.velmetia.bugreport;

import com.velmetia.feedback.Attachment;
import com.velmetia.feedback.AttachmentsPage;
import com.velmetia.feedback.BugReport;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.tasks.ui.TasksUiImages;

public class ReportWizard extends Wizard {
   private final BugReport context;
   private IssuePage issuePage;
   private AttachmentsPage attachmentsPage;
   private ContactPage contactPage;

   public ReportWizard(BugReport context) {
      this.context = context != null ? context : new BugReport(null);
      setWindowTitle("Report Bug Wizard");
      setDefaultPageImageDescriptor(TasksUiImages.BANNER_REPORT_BUG);
   }

   /**
    * Attachments already in the context, by equals, are skipped; a new one goes straight into the
    * context's collection and is shown checked. This needs addPages to have run first so
    * attachmentsPage exists.
    */
   public void addAttachment(Attachment attachment) {
      Collection<Attachment> attachments = getContext().getAttachments();
      if (!attachments.contains(attachment)) {
         attachments.add(attachment);
         attachmentsPage.getAttachmentViewer().refresh();
         attachmentsPage.getAttachmentViewer().setChecked(attachment, true);
      }
   }
   
   @Override
   public void addPages() {
      addPage(issuePage = new IssuePage(this));
      addPage(attachmentsPage = new AttachmentsPage(getContext()));
      addPage(contactPage = new ContactPage(this));
   }

   @Override
   public boolean performFinish() {
      boolean submitPossible = !context.getAttachments().isEmpty();
      boolean submitRequested = !attachmentsPage.getSelectedAttachments().isEmpty();
      boolean submitSelected = attachmentsPage.isSubmitSelected();
      // Warns only when the context has attachments and either submission is not approved, or it
      // is approved with none selected; with no attachments in the context no dialog appears.
      boolean showWarning =
            (submitPossible && !submitSelected)
            || (submitPossible && submitSelected && !submitRequested);
      if (showWarning) {
         String message;
         if (!submitSelected && submitRequested) {
            message = "One or more files have been attached to this report, but"
                  + " you have not approved their submission. Are you sure to"
                  + " exclude the file(s) from the report?";
         } else {
            message = "One or more files may be attached to this report, but"
                  + " you have not selected any. Note, this would"
                  + " help us resolving this issue. Are you sure to exclude the"
                  + " file(s) from the report?";
         }
         // Answering No returns to the attachments page and keeps the wizard open by returning
         // false.
         if (!MessageDialog.openQuestion(getShell(), "Approval of attachments",message))
         {
            getContainer().showPage(attachmentsPage);
            return false;
         } 
      }

      ReportData data = new ReportData();
      data.setMessage(contactPage.getText());
      data.setEmail(contactPage.getContactEmail());
      // Unless submission is approved, an empty list is sent even when attachments are selected.
      data.setAttachments(submitSelected ? attachmentsPage.getSelectedAttachments()
            : Collections.<Attachment> emptyList());
      SubmitReportJob job = new SubmitReportJob(data);
      // The job runs asynchronously, so finish returns true before the upload's outcome is known.
      job.schedule();
      return true;
   }

   @Override
   public boolean canFinish() {
      if (getIssuePage().isPageComplete() &&
            (context.getAttachments().isEmpty() ||
                  (attachmentsPage != null && attachmentsPage.wasShown())))
      {
         return true;
      } else {
         return false;
      }
   }

   public IssuePage getIssuePage() {
      return issuePage;
   }

   public BugReport getContext() {
      return context;
   }
}
