/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): the local list of tasks, sorted into categories, and the saved queries.
 */
package org.eclipse.mylyn.internal.tasks.core;

import java.util.Set;

import org.eclipse.mylyn.tasks.core.ITask;

public interface ITaskList {

	Set<AbstractTaskCategory> getCategories();

	Set<RepositoryQuery> getQueries();

	void addTask(ITask task, AbstractTaskCategory category);

	AbstractTask getTask(String repositoryUrl, String taskId);
}
