/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): which task is active. Activating a task activates its context.
 */
package org.eclipse.mylyn.tasks.core;

public interface ITaskActivityManager {

	ITask getActiveTask();

	void activateTask(ITask task);

	void deactivateTask(ITask task);

	void addActivationListener(ITaskActivationListener listener);

	void removeActivationListener(ITaskActivationListener listener);
}
