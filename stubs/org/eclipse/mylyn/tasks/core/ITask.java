/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): a task of a repository.
 */
package org.eclipse.mylyn.tasks.core;

public interface ITask extends IRepositoryElement {

	enum SynchronizationState {
		OUTGOING, SYNCHRONIZED, INCOMING, CONFLICT, INCOMING_NEW, OUTGOING_NEW
	}

	String getConnectorKind();

	String getRepositoryUrl();

	String getTaskId();

	/**
	 * The key the repository shows for the task, e.g. its number.
	 */
	String getTaskKey();

	/**
	 * The kind of task, e.g. "defect"; may be null.
	 */
	String getTaskKind();

	SynchronizationState getSynchronizationState();
}
