/*
 * Lists the Xpand++ template errors as ErrorCode constants, each pairing a fixed message text with
 * a severity category; getPlugin returns one plugin id for every constant.
 */
package com.velmetia.xpandpp.template;

import com.velmetia.obf.errors.ErrorCode;

/**
 * Contains the error messages of the Xpand++ template support.
 * 
 */
public enum XpandMessage implements ErrorCode {

	FAIL_CONVERSION_XPANDPP_UNKNOWN(
			"Failed to transform input text to Xpand++.",
			ErrorCode.ErrorCategory.ERROR),
	/**
	 * The two %s placeholders receive the file name and the line number, which
	 * reportConversionErrors passes as strings.
	 */
	FAIL_CONVERSION_XPANDPP_LOCATION(
			"Failed to transform input text to Xpand++ - already found Xpand++ keywords in %s at %s.",
			ErrorCode.ErrorCategory.ERROR),
	FAIL_RESOLVE_FQN(
			"Cannot resolve qualified name for template file. Code style support will not work.",
			ErrorCode.ErrorCategory.ERROR),
	/**
	 * This is the only warning here; every other constant is an error.
	 */
	FAIL_FRAGMENT_PARENTCODESTYLE(
			"Cannot determine fragments from parent code styles. Template directories should be placed on the build path.",
			ErrorCode.ErrorCategory.WARNING),
	FAIL_FRAGMENT_INVALIDSIG(
			"Cannot process fragments: Parameter signature must start with a code style type.",
			ErrorCode.ErrorCategory.ERROR);

	private final String msg;

	private final ErrorCode.ErrorCategory category;

	private XpandMessage(String msg, ErrorCategory category) {
		this.msg = msg;
		this.category = category;
	}

	public String getMessage() {
		return msg;
	}

	public ErrorCategory getCategory() {
		return category;
	}

	/**
	 * ErrorCollector uses this same id for statuses it builds from Xtend errors.
	 */
	public String getPlugin() {
		return "com.velmetia.xpandpp";
	}
}
