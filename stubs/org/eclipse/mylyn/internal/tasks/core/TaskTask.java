/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): a task read from a repository through task data.
 */
package org.eclipse.mylyn.internal.tasks.core;

public class TaskTask extends AbstractTask {

	public TaskTask(String connectorKind, String repositoryUrl, String taskId) {
		super(connectorKind, repositoryUrl, taskId);
	}
}
