package com.velmetia.feedback;

import org.eclipse.swt.widgets.Shell;

/**
 * Serves the opening of the error reporting dialog according to the current
 * configuration.
 */
public interface ReportDialogOpener {
	/**
	 * Opens the dialog. The <i>shell</i> will be used as the parent shell for
	 * the dialog.
	 * @param report the bug report to use for the opened dialog
	 * @param shell the parent shell for the dialog
	 */
	void open(BugReport report, Shell shell);
}
