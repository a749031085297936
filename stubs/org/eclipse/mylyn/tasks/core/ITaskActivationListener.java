/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): hears the activation of tasks.
 */
package org.eclipse.mylyn.tasks.core;

public interface ITaskActivationListener {

	void preTaskActivated(ITask task);

	void preTaskDeactivated(ITask task);

	void taskActivated(ITask task);

	void taskDeactivated(ITask task);
}
