/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are); shadows the Mylyn 2.0 class of this name: a category the user made.
 */
package org.eclipse.mylyn.internal.tasks.core;

public class TaskCategory extends AbstractTaskCategory {

	public TaskCategory(String handleIdentifier, String summary) {
		super(handleIdentifier, summary);
	}
}
