package com.velmetia.bugreport;

import com.velmetia.feedback.BugReport;

import org.eclipse.swt.widgets.Shell;

/**
 * The interface for displayer objects that are able to display
 * a bug report.
 *
 */
public interface ReportDisplayer {

	/**
	 * Displays the given bug report.
	 *
	 * @param bugReport
	 * @param parentShell
	 */
	public void show(BugReport bugReport, Shell parentShell);

}
