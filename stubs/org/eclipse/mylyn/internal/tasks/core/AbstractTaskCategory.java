/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): a container of tasks in the task list.
 */
package org.eclipse.mylyn.internal.tasks.core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.mylyn.tasks.core.IRepositoryElement;
import org.eclipse.mylyn.tasks.core.ITask;

public abstract class AbstractTaskCategory implements IRepositoryElement {

	private final String handleIdentifier;
	private final String summary;
	private final Set<ITask> children = new CopyOnWriteArraySet<ITask>();

	protected AbstractTaskCategory(String handleIdentifier, String summary) {
		this.handleIdentifier = handleIdentifier;
		this.summary = summary;
	}

	public String getHandleIdentifier() {
		return handleIdentifier;
	}

	public String getSummary() {
		return summary;
	}

	public Set<ITask> getChildren() {
		return children;
	}
}
