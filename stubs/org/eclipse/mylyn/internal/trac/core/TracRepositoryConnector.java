/*
 * Stand-in for the Mylyn Trac connector (not served): the connector of Trac repositories.
 */
package org.eclipse.mylyn.internal.trac.core;

import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.trac.core.client.TracException;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;

public class TracRepositoryConnector extends AbstractRepositoryConnector {

	private final TracClientManager clientManager = new TracClientManager();

	private final TracTaskDataHandler taskDataHandler = new TracTaskDataHandler(this);

	@Override
	public String getConnectorKind() {
		return TracCorePlugin.CONNECTOR_KIND;
	}

	public TracClientManager getClientManager() {
		return clientManager;
	}

	@Override
	public TracTaskDataHandler getTaskDataHandler() {
		return taskDataHandler;
	}

	@Override
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException {
		return taskDataHandler.getTaskData(repository, taskId, monitor);
	}

	/**
	 * Runs the query part of the query URL (after "?") as a Trac query.
	 */
	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector, Object session,
			IProgressMonitor monitor) {
		String url = query.getUrl();
		String tracQuery = url != null && url.indexOf('?') >= 0 ? URI.create(url).getQuery() : url;
		try {
			for (Integer id : clientManager.getTracClient(repository).search(tracQuery, monitor)) {
				collector.accept(getTaskData(repository, id.toString(), monitor));
			}
			return Status.OK_STATUS;
		} catch (TracException e) {
			return new Status(IStatus.ERROR, TracCorePlugin.ID_PLUGIN, e.getMessage(), e);
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		return repositoryUrl + (repositoryUrl.endsWith("/") ? "" : "/") + "ticket/" + taskId;
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData taskData) {
		if (task instanceof AbstractTask) {
			AbstractTask localTask = (AbstractTask) task;
			TaskAttribute summary = taskData.getRoot().getMappedAttribute(TaskAttribute.SUMMARY);
			TaskAttribute kind = taskData.getRoot().getMappedAttribute(TaskAttribute.TASK_KIND);
			localTask.setSummary(summary == null ? null : summary.getValue());
			localTask.setTaskKind(kind == null ? null : kind.getValue());
			localTask.setTaskKey(taskData.getTaskId());
		}
	}
}
