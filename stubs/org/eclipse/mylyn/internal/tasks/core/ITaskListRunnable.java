/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): work done on the task list under its lock.
 */
package org.eclipse.mylyn.internal.tasks.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ITaskListRunnable {

	void execute(IProgressMonitor monitor) throws CoreException;
}
