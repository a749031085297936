package com.velmetia.obf.report;

/**
 * A reportable message of the reverse engine: a format string with positional "%s"
 * placeholders, its severity and the id of the plugin that reports it.
 */
public interface ProblemType {

    /**
     * Severities of reported messages. STATUS carries progress that is neither a problem nor
     * debug output.
     */
    public enum MessageSeverity {
        ERROR, WARNING, INFO, STATUS, DEBUG
    }

    public String getMessage();

    public MessageSeverity getCategory();

    public String getPlugin();
}
