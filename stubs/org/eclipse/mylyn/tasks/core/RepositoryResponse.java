/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): the answer of a repository to a submitted task.
 */
package org.eclipse.mylyn.tasks.core;

public class RepositoryResponse {

	public enum ResponseKind {
		TASK_CREATED, TASK_UPDATED
	}

	private final ResponseKind responseKind;
	private final String taskId;

	public RepositoryResponse(ResponseKind responseKind, String taskId) {
		this.responseKind = responseKind;
		this.taskId = taskId;
	}

	public ResponseKind getReposonseKind() {
		return responseKind;
	}

	public String getTaskId() {
		return taskId;
	}
}
