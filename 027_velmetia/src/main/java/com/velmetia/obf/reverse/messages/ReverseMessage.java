/*
 * Defines the fixed set of reverse-engineering messages, each pairing a text with a severity
 * category and exposed through ErrorCode. Texts containing '%s' are filled from the single-element
 * argument array passed to the reporter. Every constant reports the same plugin id.
 */
package com.velmetia.obf.reverse.messages;

import com.velmetia.obf.errors.ErrorCode;

public enum ReverseMessage
implements ErrorCode {
    /**
     * This constant and the next two are reported by the update-from-class-path action, each with
     * one argument.
     */
    UPDATE_FROM_CLASSPATH_UNSUPPORTED_PARENT(
        "Internal warning updating from class path: Unsupported parent '%s'.",
        ErrorCategory.WARNING
    ),
    UPDATE_FROM_CLASSPATH_UNSUPPORTED_MATCH(
        "Internal warning updating from class path: Unsupported match '%s'.",
        ErrorCategory.WARNING
    ),
    UPDATE_FROM_CLASSPATH_NOTHING_FOUND(
        "Error updating from class path: Nothing found for '%s'.",
        ErrorCategory.WARNING
    ),
    FAIL_CREATE_DIAGRAM(
        "Cannot create UML Class Diagram",
        ErrorCategory.ERROR
    ),
    CANNOT_PROPAGATE_SELECTION(
        "Cannot set selection",
        ErrorCategory.WARNING
    ),
    FAIL_REVERSE_ENGINEER(
        "Cannot reverse engineer files",
        ErrorCategory.ERROR
    ),
    INVALID_REVERSE_TARGET(
        "Invalid reverse engineering target",
        ErrorCategory.ERROR
    ),
    FAIL_WRITE_MODEL(
        "Cannot write UML Model",
        ErrorCategory.ERROR
    ),
    MODEL_DIAGRAM_CANCELED(
        "Canceled model and diagram creation",
        ErrorCategory.ERROR
    ),
    DIAGRAM_CANCELED(
        "Canceled diagram creation",
        ErrorCategory.ERROR
    );

    private final String message;
    private final ErrorCategory category;

    private ReverseMessage(String message,
            ErrorCategory category) {

        this.message = message;
        this.category = category;
    }

    @Override
	public String getMessage() {
        return message;
    }

    @Override
	public ErrorCategory getCategory() {
        return category;
    }

    @Override
	public String getPlugin() {
        // This is the same id that ClassDiagramCreator uses for its MultiStatus.
        return "com.velmetia.codegen.reverse.ui";
    }
}
