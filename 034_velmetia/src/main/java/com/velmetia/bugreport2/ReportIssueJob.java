/*
 * Runs as a background job that creates a ticket on a Trac repository through Mylyn from a
 * ReportData, sets its component, type and cc, uploads the attachments as one stream and, if
 * requested, adds the ticket to the local task list. The TracBugReporter context supplies the
 * repository, builds the initial task data and links the task to a category. Any exception during
 * these steps is shown in an error dialog and logged, and the job then returns CANCEL_STATUS.
 */
package com.velmetia.bugreport2;

import com.velmetia.feedback.ReportAttachmentBase;
import com.velmetia.feedback.ReportError;
import com.velmetia.bugreport.ReportingPlugin;
import com.velmetia.obf.reporting.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.trac.core.TracRepositoryConnector;
import org.eclipse.mylyn.internal.trac.core.client.TracException;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;

public class ReportIssueJob extends ReportAttachmentBase {

	final ReportData report;
	final TracBugReporter context;
	
	public ReportIssueJob(ReportData report,TracBugReporter context) 
	{
		super(ReportingPlugin.getInstance(),"Reporting issue to Acme Corp");
		this.report=report;
		this.context=context;
	}
	@Override
	protected IStatus run(IProgressMonitor monitor) 
	{
		// The budget is 35 units plus 10 per attachment, so two attachments give 55 units.
		// getAttachments must be non-null here, since this line runs before the try.
		SubMonitor m=SubMonitor.convert(monitor,35+report.getAttachments().size()*10);
		try
		{
		m.subTask("Reporting issue to Acme Corp");
		
		TracRepositoryConnector connector = (TracRepositoryConnector) TasksUi.getRepositoryManager().
				getRepositoryConnector("trac");
		AbstractTaskDataHandler taskDataHandler = connector.getTaskDataHandler();
		TaskRepository repository=context.getRepository();
		m.worked(5);
		
		TaskData taskData=context.createTaskData(report.getSummary(), report.getDescription(), true, m);
		
		// Unlike cc, the component and type attributes are set without a null check, so the task
		// data must already contain them.
		if(report.getComponent()!=null)
			taskData.getRoot().getAttribute("component").setValue(report.getComponent());
		if(report.getType()!=null)
			taskData.getRoot().getAttribute("type").setValue(report.getType());
		final TaskAttribute ccAttribute = taskData.getRoot().getAttribute("cc");
        if(ccAttribute != null){
        	if(report.getCc()!=null)
        		ccAttribute.setValue(report.getCc());
        }
		m.worked(10);
		// The response carries the new ticket's id, which is used below for the attachment upload
		// and for tracking.
		RepositoryResponse resp = taskDataHandler.postTaskData(repository, taskData, null, m);
		m.worked(20);

		// All attachments are opened into a single stream and uploaded as one file named by
		// getAttachmentFileName.
		if(report.getAttachments().size()>0)
			uploadAttachments(connector,resp,m.newChild(5),openAttachments(report.getAttachments(),m.newChild(5)));
		
		if(report.isTaskTracked())
		{
			// Reloads the ticket from the repository by its id, so the local task is built from
			// the server's data.
			TaskData td=connector.getTaskData(repository,resp.getTaskId(), m);
			TaskTask task=new TaskTask(connector.getConnectorKind(),repository.getRepositoryUrl(),td.getTaskId());
			context.linkTaskToCategory(td,task, connector, repository);
		}
		
		return Status.OK_STATUS;
		}
		catch (Exception e) 
		{
			// Failures from any step end here, including a non-numeric task id in
			// uploadAttachments.
			String msg=ReportError.FAIL_REPORT_TICKET.getMessage()+": "+e.getMessage();
			com.velmetia.obf.errordialog.ErrorReporter.getInstance().report(msg,"Error reporting bug");
			ErrorReporter.getInstance().log(ReportError.FAIL_REPORT_TICKET, e);
		}
		finally
		{
			m.done();
		}
		return Status.CANCEL_STATUS;
	}
	
	// attachments stay unencrypted only for authenticated users of the internal repository on the internal network
	@Override
	protected boolean isEncrypted() {
		TaskRepository repo=context.getRepository();
		if(repo!=null&&repo.getCredentials(AuthenticationType.HTTP)!=null)
		{
			String usr=repo.getUserName();
			if(usr!=null&&!"".equals(usr.trim()))
			{
				String u=repo.getRepositoryUrl();
				// Both URL forms, with and without the trailing slash, are accepted; a blank user
				// name or missing HTTP credentials keeps encryption on.
				if(("https://trac-intern.acme.example/umllab".equals(u)||"https://trac-intern.acme.example/umllab/".equals(u))&&isInternalNetwork())
					return false;
			}
		}
		return true;
	}
	protected void uploadAttachments(TracRepositoryConnector connector,RepositoryResponse resp,IProgressMonitor m,InputStream entireStream) throws TracException 
	{
		IProgressMonitor subMonitor=SubMonitor.convert(m,5);
		
		try
		{
		
			// The Trac client takes an int ticket id; a non-numeric id throws
			// NumberFormatException, which run's catch reports.
			int id=Integer.parseInt(resp.getTaskId());
			connector.getClientManager().getTracClient(context.getRepository()).putAttachmentData(id, getAttachmentFileName(), "", entireStream, m, false);
		}
		finally
		{
			// The stream is closed even when the upload throws; a close failure is only logged, so
			// it does not replace the upload's exception.
			subMonitor.done();
			try {
				entireStream.close();
			} catch (IOException e) 
			{
				ReportingPlugin.getInstance().getLog().log(new Status(IStatus.ERROR,
						ReportingPlugin.getInstance().getBundle().getSymbolicName(),"Error on closing attachments stream."));
			}
		}
	}

}
