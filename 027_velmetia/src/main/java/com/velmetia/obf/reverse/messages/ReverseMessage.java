package com.velmetia.obf.reverse.messages;

import com.velmetia.obf.reporting.NoticeKind;

/**
 * Notices raised while reverse engineering, each pairing a message text with the log level it is
 * reported at.
 */
public enum ReverseMessage
implements NoticeKind {
    /**
     * The first three texts hold one %s, filled from the single-element argument array passed with
     * the report.
     */
    UPDATE_FROM_CLASSPATH_UNSUPPORTED_PARENT(
        "Internal warning updating from class path: Unsupported parent '%s'.",
        LogLevel.WARNING
    ),
    UPDATE_FROM_CLASSPATH_UNSUPPORTED_MATCH(
        "Internal warning updating from class path: Unsupported match '%s'.",
        LogLevel.WARNING
    ),
    UPDATE_FROM_CLASSPATH_NOTHING_FOUND(
        "Error updating from class path: Nothing found for '%s'.",
        LogLevel.WARNING
    ),
    FAIL_CREATE_DIAGRAM(
        "Cannot create UML Class Diagram",
        LogLevel.ERROR
    ),
    CANNOT_PROPAGATE_SELECTION(
        "Cannot set selection",
        LogLevel.WARNING
    ),
    FAIL_REVERSE_ENGINEER(
        "Cannot reverse engineer files",
        LogLevel.ERROR
    ),
    INVALID_REVERSE_TARGET(
        "Invalid reverse engineering target",
        LogLevel.ERROR
    ),
    FAIL_WRITE_MODEL(
        "Cannot write UML Model",
        LogLevel.ERROR
    ),
    MODEL_DIAGRAM_CANCELED(
        "Canceled model and diagram creation",
        LogLevel.ERROR
    ),
    DIAGRAM_CANCELED(
        "Canceled diagram creation",
        LogLevel.ERROR
    );

    private final String message;
    private final LogLevel category;

    private ReverseMessage(String message,
            LogLevel category) {

        this.message = message;
        this.category = category;
    }

    @Override
	public String getMessage() {
        return message;
    }

    @Override
	public LogLevel getCategory() {
        return category;
    }

    /**
     * Every notice is attributed to this one plugin ID, whichever constant is used.
     */
    @Override
	public String getPlugin() {
        return "com.velmetia.codegen.reverse.ui";
    }
}
