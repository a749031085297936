/*
 * Catalogue of optimizer diagnostics, each constant pairing a message pattern with a severity
 * category. The patterns carry '%s' placeholders that take arguments in order, so callers must
 * pass one value per placeholder. getMessage and getCategory expose the pair through ErrorCode,
 * and getPlugin gives the same identifier for every constant.
 */
package com.velmetia.messages;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

public enum OptimizerMessage implements ErrorCode {
    /**
     * Reported at DEBUG level and takes a single argument, the name being inlined.
     */
    ASSIGNMENTS_OPTIMIZER_INLINING_VARIABLE(
            "Inlining '%s'.",
            ErrorCategory.DEBUG
    ),

    TEMPLATE_OPTIMIZER_MISCONSTRUCTED_OPERATION(
            "Misconstructed operation '%s' in %s.",
            ErrorCategory.ERROR
    ),

    TEMPLATE_OPTIMIZER_MISCONSTRUCTED_EXPRESSION(
            "Misconstructed expression '%s' in %s.",
            ErrorCategory.ERROR
    ),

    /**
     * Takes three arguments in order: the class handler, the context handler and the location.
     */
    TEMPLATE_OPTIMIZER_CLASS_VS_CONTEXT_HANDLER_PROBLEM(
            "ClassHandler ('%s') does not equal ContextHandler ('%s') in %s.",
            ErrorCategory.ERROR
    ),

    TEMPLATE_OPTIMIZER_ERROR_IN_LOOP(
            "There is already a predecessor of ForEachNode#body: '%s'",
            ErrorCategory.ERROR
    ),

    GLOBAL_BUFFER_ACCESS_WITHIN_CONDITION(
            "Found an usage of the global outlet variable '%s' that is not in the standard flow: '%s' in template '%s'.",
            ErrorCategory.INFO
    ),

    /**
     * Takes three arguments: the count already configured, the new count and the location, e.g. 2,
     * 3, and the element name.
     */
    LIST_ALIAS_OPTIMIZER_ERROR(
            "There are already %s fragments configured, but now I got %s fragments (in %s).",
            ErrorCategory.ERROR
    ),

    LIST_ALIAS_OPTIMIZER_ERROR_2(
            "Could not determine target type for %s.",
            ErrorCategory.ERROR
    ),

    /**
     * Takes four arguments, with the value used given before the one discarded; reported as INFO,
     * not ERROR.
     */
    DUPLICATE_FRAGMENT_COUNT(
            "Duplicate value for fragment-count for element '%s' (language '%s', style '%s'): Using '%s' instead of '%s'.",
            ErrorCategory.INFO
    ),

    /**
     * Takes three arguments: element type, language and style.
     */
    FRAGMENT_COUNT_NOT_AVAILABLE(
            "No information available on how many fragments exist for element type '%s' (language '%s', style '%s).",
            ErrorCategory.ERROR
    ),

    STATEFUL_TEMPLATE_DATA_TEMPLATE_ALREADY_CONFIGURED(
            "Template already configured: %s.",
            ErrorCategory.ERROR
    ),

    STATEFUL_TEMPLATE_DATA_EXTENSION_NOT_RESOLVED(
            "Unable to resolve extension: %s in %s.",
            ErrorCategory.ERROR
    ),

    STATEFUL_TEMPLATE_DATA_ILLEGAL_TREE_STRUCTURE(
            "Illegal tree structure while inlining '%s'.",
            ErrorCategory.ERROR
    ),

    STATEFUL_TEMPLATE_DATA_NODE_ALREADY_CONFIGURED(
            "Node already configured: '%s'.",
            ErrorCategory.ERROR
    );

    /**
     * Pattern text whose '%s' placeholders are filled positionally from the caller's arguments.
     */
    private final String message;
    /**
     * Severity returned by getCategory; fixed per constant at declaration.
     */
    private final ErrorCategory severity;

    OptimizerMessage(String message,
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
