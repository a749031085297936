/*
 * Error codes for the usages feature, each holding a message template with a single %s placeholder
 * and the USAGES category.
 */
package com.velmetia.usages;

import com.velmetia.obf.errors.ErrorCode;

public enum UsageErrorCode implements ErrorCode {

    PARSING_FAILED("Parsing of template '%s' failed while applying usages.", ErrorCategory.USAGES), //
    TEMPLATE_NOT_FOUND("Template '%s' not found.", ErrorCategory.USAGES), //
    STRING_INDEX("String index out of bounds in '%s'.", ErrorCategory.USAGES);

    private final String message;
    private final ErrorCategory category;

    private UsageErrorCode(String message, ErrorCategory category) {
        this.message = message;
        this.category = category;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    /**
     * Every constant reports the same plugin id.
     */
    public String getPlugin() {
        return "com.velmetia.codegen.reverse";
    }

}
