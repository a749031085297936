/*
 * Enumerates the messages the analysis side can report, each pairing a fixed text with a severity,
 * and exposes them through the ErrorCode getters. Texts containing %s are templates whose slots
 * are filled in order by the caller, so the number of %s markers fixes how many values a constant
 * expects. Every constant reports the same plugin id, so only the constant and its category tell
 * two messages apart.
 */
package com.velmetia.obf.messages;

import com.velmetia.obf.errors.ErrorCode;

public enum AnalysisMessage implements ErrorCode {

    /**
     * Same text as ASSIGNMENTS_PARSER_IDENTIFIED_MUTABLE, so only the constant shows which parser
     * raised it.
     */
    IF_STATEMENT_PARSER_IDENTIFIED_MUTABLE("Identified %s as a mutable.", ErrorCategory.INFO),

    ASSIGNMENTS_PARSER_UNSUPPORTED_ASSIGNMENT("Unsupported assignment: Cannot infer a constraint for the rhs %s.", ErrorCategory.WARNING),
    ASSIGNMENTS_PARSER_IDENTIFIED_MUTABLE("Identified %s as a mutable.", ErrorCategory.INFO),
    ASSIGNMENTS_PARSER_ASSIGNMENT_ON_LVA("Applying a SetDirective on a ListValueAssignment is unsupported atm.", ErrorCategory.ERROR),
    FOR_EACH_PARSER_EMPTY_LOOP("Empty loop '%s' in %s. Skipping body.", ErrorCategory.WARNING),
    FOR_EACH_PARSER_UNSUPPORTED_LOOP("Unsupported loop %s in set-only-branch in %s. Skipping.", ErrorCategory.ERROR),

    /**
     * Five slots in order: variant count, matched item, template name, position, then a code
     * excerpt that the text follows with '...'.
     */
    ABSTRACT_MATCHER_TOO_MANY_VARIANTS_FOUND("Found %s variants while matching %s in template '%s' at position %s. Code: '%s...'.", ErrorCategory.WARNING),
    /**
     * Four slots, the last two being the required and the actual result counts, e.g. required 3 -
     * got 1.
     */
    ABSTRACT_MATCHER_INSUFFICIENT_RESULTS("Did not get enough results matching %s in %s (required %s - got %s).", ErrorCategory.ERROR),

    MULTI_MATCHER_UNSUPPORTED_MULTI_LOOKAHEAD_MATCHER("Cannot deal with MultiLookaheadMatcher!", ErrorCategory.ERROR),
    NO_STRATEGY_MATCHER_TODO_1("Not implemented: Delimiter matching.", ErrorCategory.ERROR),
    NO_STRATEGY_MATCHER_TODO_2("Not implemented: Disabled IGNORE_WHITESPACES.", ErrorCategory.ERROR),
    ABSTRACT_METHOD_EVALUATOR("There is no child at index '%s' in node '%s'.", ErrorCategory.ERROR),
    
    REASONING_ENGINE_UNSUPPORTED_NODE("Unsupported node: %s.", ErrorCategory.INFO),
    REASONING_ENGINE_DID_NOT_FIND_CORRECT_PARENT("Internal error accessing correct parent node.", ErrorCategory.INFO),
    REASONING_ENGINE_UNSUPPORTED_EQUALS("Unsupported check for equals between '%s' and '%s'.", ErrorCategory.WARNING),
    /**
     * One slot, the variable name; the _2 variant below takes the same single value.
     */
    VARIABLE_NODE_REASONER_ERROR_ACCESSING_LVA("Error accessing  ListValueAssignment for variable '%s' - no ListValueAssignmentAvailable.", ErrorCategory.ERROR),
    VARIABLE_NODE_REASONER_ERROR_ACCESSING_LVA_2("Error accessing  ListValueAssignment for variable '%s' - using innermost loop.", ErrorCategory.ERROR),
    EQUALS_REASONER_UNSUPPORTED_STRING_LITERAL("Unsupported StringLiteral with two succeeding variables: '%s'. Skipping.", ErrorCategory.ERROR),
    EQUALS_REASONER_UNSUPPORTED_STRING_LITERAL_2("Unsupported node '%s' in StringLiteral. Skipping.", ErrorCategory.ERROR),
    DELIMITER_INFO_END_DELIMITER_NOT_FOUND("Did not find end delimiter for begin delimiter in template '%s': Did not find start delimiter.", ErrorCategory.WARNING),
    DELIMITER_INFO_END_DELIMITER_NOT_FOUND_2("Did not find end delimiter for begin delimiter in template '%s': Did not find anything at position %s.", ErrorCategory.WARNING),
    /**
     * The comma before the semicolon is legal Java and lets a further constant be appended without
     * editing this line.
     */
    SET_DIRECTIVE_WITH_UNDEF_CONDITION_HANDLER("Unsupported RHS with type in expression '%s': %s.", ErrorCategory.WARNING),;

    /**
     * The message description. Can be formated.
     */
    private final String message;
    /**
     * Severity of the message.
     */
    private final ErrorCategory category;

    /**
     * Creates a new message.
     *
     * @param message  see {@link #message message}
     * @param category see {@link #category category}
     */
    private AnalysisMessage(String message, ErrorCategory category) {
        this.message = message;
        this.category = category;
    }

    /**
     * Returns the raw template with any %s markers left unfilled.
     */
    public String getMessage() {
        return message;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    /**
     * A fixed string rather than a stored field, so it is the same for every constant.
     */
    public String getPlugin() {
        return "com.velmetia.codegen.reverse";
    }
}
