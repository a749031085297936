package com.velmetia.codegen.oaw;

import com.velmetia.obf.errors.ErrorCode;

/**
 * Messages of the Xpand code generator.
 */
public enum GeneratorMessage implements ErrorCode {

	/**
	 * Filled with the exception message, the template file name, start offset, length and line of
	 * the failing element.
	 */
	ELEMENT_EVALUATION_ERROR("%s (in %s, offset %s, length %s, line %s)", ErrorCategory.ERROR),
	EVALUATION_ERROR("Error evaluating template: %s", ErrorCategory.ERROR),
	TEMPLATE_PARSE_FAILED("Template '%s' could not be parsed: %s", ErrorCategory.ERROR),
	PROJECT_ERROR("Error reading templates of project '%s': %s", ErrorCategory.ERROR),
	DEFERRED_STACKS_MISSING("A deferred statement was reached without its recorded element stack and is skipped.", ErrorCategory.ERROR),
	LAYOUT_NOT_FOUND("No layout was found for an iteration; its values are not tracked.", ErrorCategory.ERROR),
	PATCH_CONFLICT("%s", ErrorCategory.WARNING),
	NO_ENTRY_TEMPLATE("%s", ErrorCategory.WARNING),
	TYPE_NOT_FOUND("Type '%s' could not be resolved.", ErrorCategory.ERROR),
	ROUNDTRIP_TIME("Code generation took %s ms.", ErrorCategory.TIMINGS);

	private final String message;

	private final ErrorCategory category;

	private GeneratorMessage(String message, ErrorCategory category) {
		this.message = message;
		this.category = category;
	}

	public String getMessage() {
		return message;
	}

	public ErrorCategory getCategory() {
		return category;
	}

	public String getPlugin() {
		return "com.velmetia.codegen.oaw";
	}
}
