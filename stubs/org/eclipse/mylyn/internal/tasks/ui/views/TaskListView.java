/*
 * Stand-in for Mylyn 3 tasks UI (not served): the task list view. The view itself belongs to the Mylyn tasks UI, which is not served;
 * no view of this class is contributed.
 */
package org.eclipse.mylyn.internal.tasks.ui.views;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.ui.part.ViewPart;

public abstract class TaskListView extends ViewPart {

	public static final String ID = "org.eclipse.mylyn.tasks.ui.views.tasks";

	/**
	 * Selects the task and gives the view the focus.
	 */
	public abstract void selectedAndFocusTask(ITask task);
}
