/*
 * Stand-in for Mylyn 3 tasks UI (not served): the task list of the workbench.
 */
package org.eclipse.mylyn.internal.tasks.ui.util;

import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.tasks.core.ITaskList;
import org.eclipse.mylyn.internal.tasks.core.TaskList;
import org.eclipse.mylyn.tasks.core.IRepositoryElement;

public final class TasksUiInternal {

	private static final TaskList TASK_LIST = new TaskList();

	private TasksUiInternal() {
	}

	public static ITaskList getTaskList() {
		return TASK_LIST;
	}

	/**
	 * The task of the list with this id, or null; the task URL is not used.
	 */
	public static AbstractTask getTask(String repositoryUrl, String taskId, String taskUrl) {
		return TASK_LIST.getTask(repositoryUrl, taskId);
	}

	/**
	 * Shows the element in the task list view, which is not served; the list is only told that
	 * the element changed.
	 */
	public static void refreshAndOpenTaskListElement(IRepositoryElement element) {
		TASK_LIST.notifyElementChanged(element);
	}
}
