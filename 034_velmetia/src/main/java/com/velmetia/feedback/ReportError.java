/*
 * Lists the reporting error codes, each with a fixed message and an error category.
 */
package com.velmetia.feedback;

import com.velmetia.obf.errors.ErrorCode;

/**
 * List of error codes for the UML Lab Reporting plugin.
 */
public enum ReportError implements ErrorCode {
	FAIL_UPDATE_ATTRIBUTES  ("Failed to update attributes from remote repository", ErrorCategory.ERROR),
	FAIL_REPORT_TICKET      ("Failed to create support ticket", ErrorCategory.ERROR),
	FAIL_SEARCH_DUPS		("Could not search for duplicate issues", ErrorCategory.WARNING),
	FAIL_ATTACHMENT_READ	("Could not read the contents of attachment", ErrorCategory.WARNING);
	
	private final String msg;
	private final ErrorCategory category;
	
	ReportError(String msg, ErrorCategory category) {
		this.msg = msg;
		this.category = category;
	}
	
	@Override
	public String getMessage() {
		return msg;
	}

	@Override
	public ErrorCategory getCategory() {
		return category;
	}
	
	@Override
	public String getPlugin() {
		// Every constant reports the same plugin id.
		return "com.velmetia.umllab.reporting.trac";
	}

}
