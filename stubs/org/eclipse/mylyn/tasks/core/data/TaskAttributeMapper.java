/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): turns the common attribute keys into the ids a repository uses; here they are the same.
 */
package org.eclipse.mylyn.tasks.core.data;

import org.eclipse.mylyn.tasks.core.TaskRepository;

public class TaskAttributeMapper {

	private final TaskRepository taskRepository;

	public TaskAttributeMapper(TaskRepository taskRepository) {
		this.taskRepository = taskRepository;
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	public String mapToRepositoryKey(TaskAttribute parent, String key) {
		return key;
	}
}
