/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are). The served Mylyn 2.0 class has the older task model, so this class stands in for it: the
 * connector of one kind of repository, which reads, queries and updates its tasks.
 */
package org.eclipse.mylyn.tasks.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;

public abstract class AbstractRepositoryConnector {

	public abstract String getConnectorKind();

	public abstract AbstractTaskDataHandler getTaskDataHandler();

	public abstract TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException;

	/**
	 * Runs the query and hands each task found to the collector. The session is not used.
	 */
	public abstract IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector, Object session,
			IProgressMonitor monitor);

	/**
	 * The web address of the task.
	 */
	public abstract String getTaskUrl(String repositoryUrl, String taskId);

	public TaskMapper getTaskMapping(TaskData taskData) {
		return new TaskMapper(taskData);
	}

	/**
	 * Copies the summary, key and kind of the task data to the task.
	 */
	public abstract void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData taskData);
}
