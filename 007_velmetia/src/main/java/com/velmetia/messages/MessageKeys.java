package com.velmetia.messages;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

/**
 * Messages of the template expansion and its feature mappings.
 */
public enum MessageKeys implements ErrorCode {

    RESOURCE_NAME_INVALID(
            "Invalid template name in '%s': a template path and a definition name separated by '/' are required.",
            ErrorCategory.ERROR
    ),

    EXPANSION_ERROR(
            "Error expanding template: %s",
            ErrorCategory.ERROR
    ),

    TEMPLATE_REGISTERED(
            "Registered template '%s'.",
            ErrorCategory.INFO
    ),

    REFLECTION_FAILURE(
            "Cannot set up the feature mappings of the template functions.",
            ErrorCategory.ERROR
    );

    private final String message;
    private final ErrorCategory severity;

    MessageKeys(String message, ErrorCategory severity) {
        this.message = message;
        this.severity = severity;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCategory getCategory() {
        return severity;
    }

    public String getPlugin() {
        return "com.velmetia.codegen.reverse.oaw";
    }
}
