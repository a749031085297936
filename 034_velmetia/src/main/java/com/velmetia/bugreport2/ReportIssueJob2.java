/*
 * Completes prepared Trac task data from a report and posts it to the reporter's repository as a
 * background job. The run step fills the CC attributes, adds a new comment built from the summary
 * and description, and sets the operation to leave. It then posts through the Trac connector's
 * data handler. After a successful post, a tracked report's task is found or created locally and
 * handed to the reporter, which files it in a category.
 */
package com.velmetia.bugreport2;

import com.velmetia.bugreport.ReportingPlugin;
import com.velmetia.emf.util.BundleJob;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.tasks.ui.util.TasksUiInternal;
import org.eclipse.mylyn.internal.trac.core.TracCorePlugin;
import org.eclipse.mylyn.internal.trac.core.TracRepositoryConnector;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;

public class ReportIssueJob2 extends BundleJob {

	private final ReportData bugReport;

	private final TaskData taskData;

	private final TracBugReporter reporter;

	public ReportIssueJob2(ReportData info, TaskData data, TracBugReporter reporter) {
		super(ReportingPlugin.getInstance(),
				"Reporting issue to Example Vendor");
		this.taskData = data;
		this.bugReport = info;
		this.reporter = reporter;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		TaskAttribute root = taskData.getRoot();
		// With no CC given and credentials that are not a support or trial account, the self-CC
		// flag is set instead; the attribute is created when the task data lacks it.
		if (bugReport.getCc() == null && !reporter.supportsAttachments()) {
			TaskAttribute addCC = root.getMappedAttribute("task.common.addselfcc");
			if (addCC == null)
				addCC = root.createMappedAttribute("task.common.addselfcc");
			addCC.addValue(Boolean.TRUE.toString());
		}

		if (bugReport.getCc() != null && bugReport.getCc().length() > 0) {
			TaskAttribute addCC = root.getMappedAttribute("task.common.user.cc");
			if (addCC == null)
				addCC = root.createMappedAttribute("task.common.user.cc");
			// Skips the address if it is already listed, so running again on the same task data
			// does not add it twice.
			if (!addCC.getValues().contains(bugReport.getCc()))
				addCC.addValue(bugReport.getCc());
		}

		// Example: summary "Crash" and an empty description give "New issue occurrence:\nSummary:
		// Crash\n"; a null or empty part is left out.
		StringBuilder description = new StringBuilder("New issue occurrence:\n");
		if (bugReport.getSummary() != null && bugReport.getSummary().length() > 0)
			description.append("Summary: ").append(bugReport.getSummary())
					.append("\n");
		if (bugReport.getDescription() != null
				&& bugReport.getDescription().length() > 0)
			description.append(bugReport.getDescription());
		root.getMappedAttribute("task.common.comment.new").addValue(
				description.toString());

		TaskAttribute taskOperation = root
				.getMappedAttribute("task.common.operation");
		if (taskOperation == null)
			taskOperation = root
					.createMappedAttribute("task.common.operation");
		// The leave operation posts the comment without changing the ticket's status.
		taskOperation.setValue("leave");

		final TracRepositoryConnector repositoryConnector = (TracRepositoryConnector) TasksUi
				.getRepositoryManager().getRepositoryConnector(
						TracCorePlugin.CONNECTOR_KIND);

		AbstractTaskDataHandler dataHandler = repositoryConnector
				.getTaskDataHandler();
		try {
			// The null argument passes no set of old attributes to the post.
			dataHandler.postTaskData(reporter.getRepository(), taskData, null, monitor);
		} catch (CoreException e) {
			// A failed post ends with the error status of the failure, and skips task tracking.
			return e.getStatus();
		}

		// The local task is looked up by repository URL and the task data's id; when none exists,
		// a new task is built from the connector kind, the URL and that id.
		if (bugReport.isTaskTracked()) {
			AbstractTask task = TasksUiInternal.getTask(
					reporter.getRepository().getRepositoryUrl(), taskData.getTaskId(), "");
			if (task == null)
				task = new TaskTask(repositoryConnector.getConnectorKind(),
						reporter.getRepository().getRepositoryUrl(), taskData
								.getTaskId());

			reporter.linkTaskToCategory(taskData, task, repositoryConnector,
					reporter.getRepository());
		}

		return Status.OK_STATUS;
	}

}
