/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): common task fields given by a subclass; null means not given.
 */
package org.eclipse.mylyn.tasks.core;

public class TaskMapping {

	public String getSummary() {
		return null;
	}

	public String getDescription() {
		return null;
	}
}
