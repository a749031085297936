/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): receives the tasks a query finds.
 */
package org.eclipse.mylyn.tasks.core.data;

public abstract class TaskDataCollector {

	public abstract void accept(TaskData taskData);
}
