/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): a task of the local task list.
 */
package org.eclipse.mylyn.internal.tasks.core;

import org.eclipse.mylyn.tasks.core.ITask;

public abstract class AbstractTask implements ITask {

	private final String connectorKind;
	private final String repositoryUrl;
	private final String taskId;
	private final String handleIdentifier;
	private String summary;
	private String taskKey;
	private String taskKind;
	private SynchronizationState synchronizationState = SynchronizationState.SYNCHRONIZED;
	private boolean synchronizing;

	protected AbstractTask(String connectorKind, String repositoryUrl, String taskId) {
		this.connectorKind = connectorKind;
		this.repositoryUrl = repositoryUrl;
		this.taskId = taskId;
		this.handleIdentifier = RepositoryTaskHandleUtil.getHandle(repositoryUrl, taskId);
		this.taskKey = taskId;
	}

	public String getConnectorKind() {
		return connectorKind;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getHandleIdentifier() {
		return handleIdentifier;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getTaskKind() {
		return taskKind;
	}

	public void setTaskKind(String taskKind) {
		this.taskKind = taskKind;
	}

	public SynchronizationState getSynchronizationState() {
		return synchronizationState;
	}

	public void setSynchronizationState(SynchronizationState synchronizationState) {
		this.synchronizationState = synchronizationState;
	}

	public boolean isSynchronizing() {
		return synchronizing;
	}

	public void setSynchronizing(boolean synchronizing) {
		this.synchronizing = synchronizing;
	}
}
