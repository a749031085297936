/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): a task, query or category.
 */
package org.eclipse.mylyn.tasks.core;

public interface IRepositoryElement {

	String getHandleIdentifier();

	String getSummary();
}
