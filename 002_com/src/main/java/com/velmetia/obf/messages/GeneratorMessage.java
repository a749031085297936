/*
 * Lists the messages the generator side can report, each fixed at construction with a text and an
 * ErrorCategory and read back through the overridden ErrorCode getters. The texts are %s templates
 * filled by the caller in order of appearance, so each constant's marker count sets how many
 * values it takes. getPlugin answers one constant string for every constant, leaving the constant
 * and its category as the only distinguishing data.
 */
package com.velmetia.obf.messages;

import com.velmetia.obf.errors.ErrorCode;

public enum GeneratorMessage implements ErrorCode {
    /**
     * Two slots: where the duplicate declaration occurs, then its id.
     */
    BASIC_OPTIMIZER_DUPLICATE_DELIMITER("Duplicate delimiter declaration in '%s' with id %s.", ErrorCategory.ERROR),
    TEXT_NODE_OPTIMIZER_NO_SUCCESSORS("No successors found for TextNode '%s' in %s.", ErrorCategory.ERROR),
    STRATEGY_ASSIGNER_NO_HANDLER_ASSIGNED("Variable '%s' has no Class/FeatureHandler assigned (in %s).", ErrorCategory.WARNING),
    STRATEGY_ASSIGNER_NO_CONVENTION_FOUND("No ContentConvention found for variable '%s' in %s.", ErrorCategory.WARNING),
    /**
     * Four slots; the last two are the context values that the text shows in quotes.
     */
    STRATEGY_ASSIGNER_NO_CONVENTION_FOUND_WITH_CONTEXT("No ContentConvention found for variable '%s' in %s (context: '%s', '%s').", ErrorCategory.WARNING),
    STRATEGY_ASSIGNER_NO_CONVENTION_FOR_ASSIGNMENT("No ContentConvention found for rhs '%s' of assignment '%s' (in %s).", ErrorCategory.WARNING),
    STRATEGY_ASSIGNER_NO_MAPPINGS_AVAILABLE("No mappings available.", ErrorCategory.ERROR),
    STRATEGY_ASSIGNER_IMPLEMENT_ME("TODO: Implement combine for '%s' and '%s'.", ErrorCategory.ERROR),
    UNSUPPORTED_PARENT_WHILE_REPLACING_EXTENSION_("Unsupported parent node '%s' while replacing ExtensionVariableNode '%s' in template '%s'.", ErrorCategory.ERROR),
    /**
     * Three slots in order: the convention, the template, then the index.
     */
    UNSUPPORTED_QUALIFIED_NAME_("Unsupported QualifiedNameConvention '%s' in template '%s': A single character as separator is required at index '%s'. Falling back to the default convention.", ErrorCategory.ERROR),

    UNKNOWN_CONTENT_CONVENTION("Unknown ContentConvention '%s' - please check the spelling.", ErrorCategory.ERROR),
    CONTENT_CONVENTION_REQUIRED("Object of type ContentConvention required, instead got a '%s'", ErrorCategory.ERROR),
    /**
     * Two slots, the type first and then the error text, each quoted in the message.
     */
    ERROR_INSTANTIATING_CONTENT_CONVENTION("An error occured while instantiating a '%s': '%s'", ErrorCategory.ERROR),
    ERROR_CONFIGURING_CONTENT_CONVENTION("An error occured while configuring a '%s': '%s'", ErrorCategory.ERROR),
    QUALIFIED_NAME_CONVENTION_CHAR_REQUIRED("Error configuring a QualifiedNameConvention: need a single character as parameter, instead got a '%s'.", ErrorCategory.ERROR),
    QUALIFIED_NAME_CONVENTION_NUMBER_REQUIRED("Error configuring a QualifiedNameConvention: need an integer pointing to the parameter to be used as separator, instead got a '%s'.", ErrorCategory.ERROR),
    /**
     * Only a WARNING, unlike the neighbouring convention messages, which are all ERROR.
     */
    QUALIFIED_NAME_CONVENTION_TRUE_REQUIRED("There possibly is a error in a QualifiedNameConvention - first param should be 'true' but instead is '%s'.", ErrorCategory.WARNING),

    FILE_NODE_OPTIMIZER_NO_WAY_TO_ENTRY_TEMPLATE("Internal error while preprocessing templates. Did not find backtrace from the current template '%s' to the entry template.", ErrorCategory.ERROR),
    /**
     * The trailing comma before the semicolon lets another constant be appended directly after
     * this one.
     */
    BLOCK_NODE_OPTIMIZER_NO_ROOT_NODE("Internal error while preprocessing templates. Cannot determine if template '%s' generates some output.", ErrorCategory.ERROR),;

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
    private GeneratorMessage(String message, ErrorCategory category) {
        this.message = message;
        this.category = category;
    }

    /**
     * Returns the unformatted template.
     */
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public ErrorCategory getCategory() {
        return category;
    }

    /**
     * Same string that AnalysisMessage returns, so the plugin id alone cannot tell which enum a
     * message came from.
     */
    @Override
    public String getPlugin() {
        return "com.velmetia.codegen.reverse";
    }
}
