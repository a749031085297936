/*
 * Diagnostics for configuring UpTo resolver activities and deleting elements, each pairing a
 * message pattern with a severity category; getMessage and getCategory expose the pair through
 * ErrorCode and getPlugin returns one fixed identifier.
 */
package com.velmetia.messages;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

public enum UpToMessage implements ErrorCode {
    /**
     * Covers index bounds where 0 <= from <= to must hold; takes the activity and its location.
     */
    UP_TO_STARTS_NEGATIVE(
            "Error configuring an UpToResolverActivity: 'From index' must be >= 0 and <= 'to index' (activity '%s' in %s).",
            ErrorCategory.ERROR
    ),

    /**
     * Example: a target ending at index 4 requires the parameter to start at index 5.
     */
    UNSUPPORTED_UP_TO_ADD_ALL(
            "Unsupported UpTo with addAll: The parameter's 'from index' must be target's 'to index' + 1 (activity '%s' in %s).",
            ErrorCategory.ERROR
    ),

    ERROR_DELETING(
            "Internal error '%s' while deleting elements from field '%s'.",
            ErrorCategory.ERROR
    );

    private final String message;
    private final ErrorCategory severity;

    UpToMessage(String message,
                ErrorCategory severity) {
        this.message = message;
        this.severity = severity;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCategory getCategory() {
        return severity;
    }

    /**
     * {@inheritDoc}
     *
     * @return "com.velmetia.codegen.reverse.oaw"
     */
    public String getPlugin() {
        return "com.velmetia.codegen.reverse.oaw";
    }
}
