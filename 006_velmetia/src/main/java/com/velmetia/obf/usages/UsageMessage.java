/*
 * Each constant pairs a message format with one %s placeholder and a severity, all three at ERROR,
 * and serves them through the ProblemType accessors.
 */
package com.velmetia.obf.usages;

import com.velmetia.obf.report.ProblemType;

/**
 * Problems reported while applying usages
 **/
public enum UsageMessage implements ProblemType {
    PARSING_FAILED("Parsing of template '%s' failed while applying usages.", ProblemType.MessageSeverity.ERROR),
    TEMPLATE_NOT_FOUND("Template '%s' not found.", ProblemType.MessageSeverity.ERROR),
    STRING_INDEX("String index out of bounds in '%s'.", ProblemType.MessageSeverity.ERROR),;

    private final String message;
    private final ProblemType.MessageSeverity category;

    private UsageMessage(String message, ProblemType.MessageSeverity category) {
        this.message = message;
        this.category = category;
    }

    public String getMessage() {
        return message;
    }

    public ProblemType.MessageSeverity getCategory() {
        return category;
    }

    /**
     * Every constant returns the same plugin identifier, so all these problems are reported under
     * one plugin.
     */
    public String getPlugin() {
        return "com.velmetia.codegen.reverse";
    }
}
