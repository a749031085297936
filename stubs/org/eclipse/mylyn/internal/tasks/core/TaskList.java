/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): the task list, kept in memory.
 */
package org.eclipse.mylyn.internal.tasks.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.tasks.core.IRepositoryElement;
import org.eclipse.mylyn.tasks.core.ITask;

public class TaskList implements ITaskList {

	private final Set<AbstractTaskCategory> categories = new LinkedHashSet<AbstractTaskCategory>();
	private final Set<RepositoryQuery> queries = new LinkedHashSet<RepositoryQuery>();
	private final Map<String, AbstractTask> tasks = new LinkedHashMap<String, AbstractTask>();
	private final AtomicInteger lastHandle = new AtomicInteger();

	public synchronized Set<AbstractTaskCategory> getCategories() {
		return new LinkedHashSet<AbstractTaskCategory>(categories);
	}

	public synchronized Set<RepositoryQuery> getQueries() {
		return new LinkedHashSet<RepositoryQuery>(queries);
	}

	public String getUniqueHandleIdentifier() {
		return Integer.toString(lastHandle.incrementAndGet());
	}

	public synchronized void addCategory(TaskCategory category) {
		categories.add(category);
	}

	public synchronized void addQuery(RepositoryQuery query) {
		queries.add(query);
	}

	/**
	 * Adds the task to the list and, unless null, to the category.
	 */
	public synchronized void addTask(ITask task, AbstractTaskCategory category) {
		if (task instanceof AbstractTask) {
			tasks.put(task.getHandleIdentifier(), (AbstractTask) task);
		}
		if (category != null) {
			category.getChildren().add(task);
		}
	}

	public synchronized AbstractTask getTask(String repositoryUrl, String taskId) {
		return tasks.get(RepositoryTaskHandleUtil.getHandle(repositoryUrl, taskId));
	}

	public synchronized void run(ITaskListRunnable runnable) throws CoreException {
		runnable.execute(new NullProgressMonitor());
	}

	/**
	 * Tells the views of the task list that the element changed; no such view is served, so
	 * nothing listens.
	 */
	public void notifyElementChanged(IRepositoryElement element) {
	}
}
