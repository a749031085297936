package com.velmetia.feedback;

import org.eclipse.swt.widgets.Text;

/**
 * Prefills the fields of a report page from a bug report: what the report states itself, else
 * what the formatter makes of its status. A null field or a value that is not there leaves the
 * field as it is.
 */
public class DetailsTextFiller {

	private final StatusFormatter formatter;

	public DetailsTextFiller(StatusFormatter formatter) {
		this.formatter = formatter;
	}

	public void fillSummary(BugReport report, Text text) {
		String summary = report.getSummary();
		if (summary == null && report.getStatus() != null) {
			summary = formatter.formatSummary(report.getStatus());
		}
		fill(text, summary);
	}

	public void fillDescription(BugReport report, Text text) {
		fill(text, report.getDescription());
	}

	/**
	 * The details of the report's status, e.g. the stack trace of a logged error.
	 */
	public void fillCause(BugReport report, Text text) {
		if (report.getStatus() != null) {
			fill(text, formatter.formatDetails(report.getStatus()));
		}
	}

	private static void fill(Text text, String value) {
		if (text != null && value != null) {
			text.setText(value);
		}
	}
}
