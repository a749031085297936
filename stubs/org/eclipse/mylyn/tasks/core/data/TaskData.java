/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): the attributes of one task of a repository; a task without id is not yet submitted.
 */
package org.eclipse.mylyn.tasks.core.data;

public class TaskData {

	private final TaskAttributeMapper attributeMapper;
	private final String connectorKind;
	private final String repositoryUrl;
	private final String taskId;
	private final TaskAttribute root;

	public TaskData(TaskAttributeMapper attributeMapper, String connectorKind, String repositoryUrl, String taskId) {
		this.attributeMapper = attributeMapper;
		this.connectorKind = connectorKind;
		this.repositoryUrl = repositoryUrl;
		this.taskId = taskId;
		this.root = new TaskAttribute(null, this, "root");
	}

	public TaskAttribute getRoot() {
		return root;
	}

	public TaskAttributeMapper getAttributeMapper() {
		return attributeMapper;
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

	public boolean isNew() {
		return taskId == null || taskId.length() == 0;
	}
}
