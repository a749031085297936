/*
 * Stand-in for Mylyn 3 tasks UI (not served): the images of the tasks UI. Mylyn's own images are not served, so the descriptors stand
 * for a missing image.
 */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.jface.resource.ImageDescriptor;

public final class TasksUiImages {

	public static final ImageDescriptor BANNER_REPORT_BUG = ImageDescriptor.getMissingImageDescriptor();

	private TasksUiImages() {
	}
}
