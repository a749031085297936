/*
 * Runs a three-page wizard that collects a bug report and hands it to a bug-tracker connector.
 * When the report model carries a status, the constructor searches the tracker for duplicates
 * under a busy cursor and keeps the first match. On finish it checks whether attachments were
 * selected and approved, and may ask the user. It then fills a ReportData from the details,
 * attachments and summary pages. With no duplicate the data goes to setEditor; otherwise it goes
 * to updateTaskData with the duplicate task. The page fields are set only in addPages.
 */
package com.velmetia.bugreport2;

import com.velmetia.feedback.Attachment;
import com.velmetia.feedback.AttachmentsPage;
import com.velmetia.feedback.BugReport;
import com.velmetia.feedback.BugTrackerConnector;
import com.velmetia.feedback.ReportError;
import com.velmetia.obf.reporting.ErrorReporter;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUiImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Presents wizard pages for collecting bug information and submitting bug reports 
 */
public class ReportBugWizard extends Wizard {

	private final BugReport reportModel;
	private final TaskData duplicateTask;
	private final BugTrackerConnector submitter = new TracBugReporter();
	private IssueDescriptionPage detailsPage;
	private AttachmentsPage attachmentsPage;
	private SummaryPage summaryPage;

	/**
	 * Shows wizard pages for collecting bug information and submitting a
	 * bug-report
	 * 
	 * @param model
	 *            bug information, may be null
	 */
	public ReportBugWizard(BugReport model) {
		// A null model becomes an empty BugReport, so later getReportModel calls need no null
		// check.
		this.reportModel = model != null ? model : new BugReport(null);
		setWindowTitle("Report Bug Wizard");
		
		if (getReportModel().getStatus() != null) {
			// A one-element array lets the anonymous runnable hand back its result, because a
			// captured local must be effectively final.
			final TaskData[] duplicates = new TaskData[1];
			final IStatus status = getReportModel().getStatus();
			final IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
			try {
				progressService.busyCursorWhile(new IRunnableWithProgress() {
					@Override
					public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						List<TaskData> dups = submitter.searchDuplicates(status, monitor);
						if (dups != null  &&  !dups.isEmpty()) {
							// Only the first duplicate returned by the search is kept.
							duplicates[0] = dups.get(0);
						}
					}
				});
			}
			catch(InvocationTargetException e) {
				// A failed search is logged, and duplicateTask stays null, so the report is
				// treated as new.
				ErrorReporter.getInstance().log(ReportError.FAIL_SEARCH_DUPS, "Error finding duplicate issue: "+e.getMessage(), e);
			}
			catch(InterruptedException e) {
			}
			// Set after the try on every path, so the final field is definitely assigned; an
			// interrupted search also leaves it null.
			duplicateTask = duplicates[0];
		}
		else {
			duplicateTask = null;	
		}
		// Mylyn's "Report Bug" banner as default page image
		setDefaultPageImageDescriptor(TasksUiImages.BANNER_REPORT_BUG);
	}
	
	public void addAttachment(Attachment attachment) {
		Collection<Attachment> attachments = getReportModel().getAttachments();
		// An attachment that is already present is ignored. A new one is added, the viewer is
		// refreshed, and the entry starts checked.
		if (!attachments.contains(attachment)) {
			attachments.add(attachment);
			attachmentsPage.getAttachmentViewer().refresh();
			attachmentsPage.getAttachmentViewer().setChecked(attachment, true);
		}
	}
	
	@Override
	public void addPages() {
		addPage( detailsPage  = new IssueDescriptionPage(this) );
		addPage( attachmentsPage = new AttachmentsPage( getReportModel() ) );
		addPage( summaryPage = new SummaryPage(this) );
	}
	
	@Override
	public boolean performFinish() {
		boolean hasAttachments = !reportModel.getAttachments().isEmpty();
		boolean hasSelectedAttachments = !attachmentsPage.getSelectedAttachments().isEmpty();
		boolean submitAttachments = attachmentsPage.isSubmitSelected();

		boolean warn = false;
		boolean warnUnselected = false;
		String message = null;
		// Example: if attachments exist but submission is not approved, the approval question is
		// asked when some are selected, and the unselected question when none are. If submission
		// is approved but none are selected, the unselected question is asked. With no
		// attachments, no dialog appears.
		if (hasAttachments  &&  !submitAttachments) {
			warn = true;
			if (hasSelectedAttachments) {
				message = "One or more files have been attached to this report, but you have not approved their submission. Are you sure to exclude the file(s) from the report?";
			}
			else {
				warnUnselected = true;
			}
		}
		else if (hasAttachments  &&  submitAttachments  &&  !hasSelectedAttachments) {
			warnUnselected = true;
			warn = true;
		}
		if (warn) {
			if (warnUnselected) { // overrules the approval message
				message = "One or more files may be attached to this report, but you have not selected any. " +
				"Note, this would help us resolving this issue. Are you sure to exclude the file(s) from the report?";
			}
			// Answering no returns to the attachments page and returns false, so the wizard stays
			// open.
			if (MessageDialog.openQuestion(getShell(), "Approval of attachments", message) == Boolean.FALSE) {
				getContainer().showPage( attachmentsPage );
				return false;
			}
		}
		
		final ReportData reportData = new ReportData();
		reportData.setSummary(getDetailsPage().getSummary());
		reportData.setCc(getDetailsPage().getEmail());
		reportData.setTaskTracked(getDetailsPage().isAddToTaskList());
		// Selected attachments are sent only when submission is approved; otherwise an empty list
		// is sent.
		reportData.setAttachments( submitAttachments ? attachmentsPage.getSelectedAttachments() : Collections.emptyList() );
		
		TaskData dup = getDuplicateTask();

		// A new report takes component, type and the summary page's text. A duplicate gets only
		// the issue description from the details page.
		if (dup == null) {
			reportData.setComponent(getDetailsPage().getComponent());
			reportData.setType(getDetailsPage().getType());
			reportData.setDescription( summaryPage.getText() );
			getSubmitter().setEditor( reportData );
		}
		else {
			reportData.setDescription( getDetailsPage().getIssueDescription() );
			getSubmitter().updateTaskData( reportData, dup );
		}
		return true;
	}
	
	/**
	 * @return true if the details page is complete and, when attachments
	 *         exist, the attachments page has been shown
	 */
	@Override
	public boolean canFinish() {
		return getDetailsPage().isPageComplete() && 
				(reportModel.getAttachments().isEmpty() || attachmentsPage != null && attachmentsPage.wasShown() );
	}
	
	public IssueDescriptionPage getDetailsPage() {
		return detailsPage;
	}
	
	public BugReport getReportModel() {
		return reportModel;
	}
	
	public TaskData getDuplicateTask() {
		return duplicateTask;
	}
	
	public BugTrackerConnector getSubmitter() {
		return submitter;
	}
	
}
