/*
 * Lists the error codes that the reporting code passes to ErrorReporter, each pairing a fixed
 * message with a category. The two ERROR codes cover attribute updates and ticket creation, and
 * the two WARNING codes cover the duplicate search and attachment reads.
 */
package com.velmetia.bugreport;

import com.velmetia.obf.errors.ErrorCode;

/**
 * Descriptors passed to ErrorReporter. The category sets the severity, and every constant reports the
 * same plugin id.
 */
public enum ReportingFailure implements ErrorCode {
	FAIL_UPDATE_ATTRIBUTES("Failed to update attributes from remote repository", ErrorCategory.ERROR),
	FAIL_REPORT_TICKET("Failed to create support ticket", ErrorCategory.ERROR),

	FAIL_SEARCH_DUPS("Could not search for duplicate issues", ErrorCategory.WARNING),
	FAIL_ATTACHMENT_READ("Could not read the contents of attachment", ErrorCategory.WARNING),
	;

	private final String message;
	private final ErrorCategory category;

	/**
	 * Each constant's message and category are final and set once, here.
	 */
	private ReportingFailure(String pMessage, ErrorCategory pCategory) {
		this.message = pMessage;
		this.category = pCategory;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public ErrorCategory getCategory() {
		return this.category;
	}

	@Override
	public String getPlugin() {
		return "com.velmetia.umllab.reporting.trac";
	}

}
