/*
 * Defines the error codes raised while finding usages, each pairing a message, some with a '%s'
 * placeholder for one argument, with an error category.
 */
package com.velmetia.reverse;

import com.velmetia.obf.errors.ErrorCode;

/**
 * Messages for the reverse engineering step.
 */
public enum ReverseMessage implements ErrorCode {

    FAILURE_CONVERTING_TO_COMPILATION_UNIT("Could not convert the given IFile '%s' to a compilation unit.",
            ErrorCategory.GENERAL),

    JAVA_MODEL_EXCEPTION("Exception locating declaration for a usage.", ErrorCategory.GENERAL),

    IRESOURCE_REQUIRED("Need an IResource, but got '%s'.", ErrorCategory.GENERAL),

    NO_AST_SIMPLE_NODE("Need a AST SimpleNode, but got '%s'.", ErrorCategory.GENERAL),

    ERROR_ACCESSING_FILE_CONTENTS("Error accessing contents of file '%s'.", ErrorCategory.GENERAL);

    private final String message;
    private final ErrorCategory category;

    /**
     * Both values are fixed per constant and returned unchanged by the getters.
     */
    ReverseMessage(String msg, ErrorCategory cat) {
        this.message = msg;
        this.category = cat;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    /**
     * Every constant reports this same plugin identifier.
     */
    public String getPlugin() {
        return "com.velmetia.codegen.reverse"; //$NON-NLS-1$
    }
}
