package com.velmetia.obf.report;

/**
 * A problem type kept as an object rather than an enum constant: message and severity are fixed
 * at construction, the plugin id comes from the subclass.
 */
public abstract class ProblemBase implements ProblemType {

    private final String message;
    private final MessageSeverity category;

    protected ProblemBase(String message, MessageSeverity category) {
        this.message = message;
        this.category = category;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public MessageSeverity getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return message;
    }
}
