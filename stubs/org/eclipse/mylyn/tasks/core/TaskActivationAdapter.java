/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): a task activation listener that ignores every notification.
 */
package org.eclipse.mylyn.tasks.core;

public class TaskActivationAdapter implements ITaskActivationListener {

	public void preTaskActivated(ITask task) {
	}

	public void preTaskDeactivated(ITask task) {
	}

	public void taskActivated(ITask task) {
	}

	public void taskDeactivated(ITask task) {
	}
}
