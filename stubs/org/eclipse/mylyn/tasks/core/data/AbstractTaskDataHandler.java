/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): submits task data to a repository.
 */
package org.eclipse.mylyn.tasks.core.data;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public abstract class AbstractTaskDataHandler {

	/**
	 * Creates the task, or updates it when it has an id; the old attributes are not used.
	 */
	public abstract RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData, Set<TaskAttribute> oldAttributes,
			IProgressMonitor monitor) throws CoreException;

	public abstract TaskAttributeMapper getAttributeMapper(TaskRepository repository);
}
