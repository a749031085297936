/*
 * Catalogue of template-loading and template-analysis diagnostics, each constant pairing a message
 * pattern with a severity category. Most patterns begin with 'Error in template '%s:%s'', so
 * callers pass the template and its position as the first two arguments before the subject of the
 * message. getMessage and getCategory expose the pair through ErrorCode, and getPlugin gives one
 * identifier for every constant.
 */
package com.velmetia.messages;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

public enum TemplateMessage implements ErrorCode {
    /**
     * Reported as INFO with one argument, the item to reload.
     */
    RELOAD_REQUIRED(
            "Reloading of %s required.",
            ErrorCategory.INFO
    ),

    RESOURCE_NOT_FOUND(
            "Error accessing modification stamp: Did not find resource '%s'.",
            ErrorCategory.ERROR
    ),

    /**
     * Shares its text and DEBUG category with OAW_ANALYSATION_ERROR; only the constant differs.
     */
    OAW_ANALYSATION_WARNING(
            "Analysation issue: '%s'.",
            ErrorCategory.DEBUG
    ),

    OAW_ANALYSATION_ERROR(
            "Analysation issue: '%s'.",
            ErrorCategory.DEBUG
    ),

    /**
     * First of the entries with the two-slot template prefix; this one takes three arguments in
     * total, the last being the variable name.
     */
    TL_UNKNOWN_VARIABLE(
            "Error in template '%s:%s': The global variable '%s' is not registered yet.",
            ErrorCategory.ERROR
    ),

    TL_INTERNAL_UNSUPPORTED_EXPRESSIBLE_TYPE(
            "Internal error loading template '%s': Unsupported expressible node '%s'.",
            ErrorCategory.ERROR
    ),

    TL_CLASSHANDLER_NOT_FOUND(
            "Error in template '%s:%s': No classhandler found for type '%s'.",
            ErrorCategory.ERROR
    ),

    TL_TYPE_NOT_FOUND(
            "Error in template '%s:%s': Did not find type '%s'.",
            ErrorCategory.ERROR
    ),

    /**
     * Reported at ERROR even though the text says processing continues with Object as the type.
     */
    TL_TYPE_OF_VARIABLE_NOT_FOUND(
            "Error in template '%s:%s': Did not detect type of expression '%s'. Using Object instead.",
            ErrorCategory.ERROR
    ),

    TL_NO_HANDLER_FOR_CAST(
            "Error in template '%s:%s': Handler or type is null for a type-cast to '%s'.",
            ErrorCategory.ERROR
    ),

    TL_VISIT_TASK_TODO(
            "Error in template '%s:%s': TODO PreprocessorDelegate.visitCast(): cast for expressibles '%s'",
            ErrorCategory.ERROR
    ),

    TL_EMPTY_EXTENSION(
            "Error in template '%s:%s': Empty extension for method '%s'.",
            ErrorCategory.ERROR
    ),

    ERROR_INLINING_EXPAND_STATEMENT(
            "Error in template '%s:%s': Unable to resolve template for expand call '%s'.",
            ErrorCategory.ERROR
    ),

    TL_METHODHANDLER_NOT_FOUND(
            "Error in template '%s:%s': Did not find MethodHandler for '%s'",
            ErrorCategory.ERROR
    ),

    TL_UNKNOWN_PROPERTY(
            "Error in template '%s:%s': Unknown property, variable, type or enumeration literal '%s'.",
            ErrorCategory.ERROR
    ),

    TL_DEFINITION_NOT_FOUND(
            "Error in template '%s:%s': Couldn't find a definition for '%s'.",
            ErrorCategory.ERROR
    ),

    /**
     * Takes four arguments: the template pair, the definition name and the parse error text.
     */
    TL_NO_DEFINITION_DUE_TO_PARSE_ERROR(
            "Error in template '%s:%s': Couldn't find a definition for '%s' due to a parse error: '%s'.",
            ErrorCategory.ERROR
    ),

    /**
     * Takes four arguments: the template pair, the operation name and then the type name.
     */
    TL_OPERATION_NOT_FOUND(
            "Error in template '%s:%s': Couldn't find operation '%s' for type '%s'.",
            ErrorCategory.ERROR
    ),

    /**
     * WARNING level, whereas duplicate file buffers below are reported as ERROR.
     */
    USING_MULTIPLE_FILE_APPENDER_WITH_SAME_NAME(
            "Error in template '%s:%s': There are multiple File-Appender specified for outlet '%s' (which is an untested feature).",
            ErrorCategory.WARNING
    ),

    USING_MULTIPLE_FILE_BUFFER_WITH_SAME_NAME(
            "Error in template '%s:%s': There are multiple File-Buffer specified for outlet '%s'.",
            ErrorCategory.ERROR
    ),

    USING_FILE_APPENDER_AND_FILE_BUFFER_WITH_SAME_NAME(
            "Error in template '%s:%s': Using named file '%s' as both BUFFER and APPENDER at the same time!",
            ErrorCategory.ERROR
    ),

    /**
     * Takes four arguments: the extension file pair, the extension name and the substituted
     * variable name.
     */
    PREVENTED_SELF_RECURSION(
            "Error in extension file '%s:%s': Prevented self recursion of extension '%s's. Substituted by variable '%s'.",
            ErrorCategory.WARNING
    ),

    RELOADING_TEMPLATES_FOR_LANGUAGE(
            "Reloading templates for language '%s'.",
            ErrorCategory.INFO
    ),

    /**
     * Has no template prefix; takes two arguments, the element first and the template second.
     */
    CONTAINING_DEFINITION_IS_NULL(
            "Containing definition is null (%s in template %s).",
            ErrorCategory.ERROR
    ),

    /**
     * WARNING level; takes the template pair and the ignored statement.
     */
    IGNORING_ERROR_STATEMENT(
            "Warning in template '%s:%s': Ignoring ERROR statement '%s' - please consider using a fail() expression.",
            ErrorCategory.WARNING
    ),

    UNSUPPORTED_COLLECTION_EXPRESSION(
            "Error in template '%s:%s': Error translating collection expression '%s'.",
            ErrorCategory.ERROR
    );

    /**
     * Pattern text filled positionally through its '%s' placeholders.
     */
    private final String message;
    private final ErrorCategory severity;

    TemplateMessage(String message,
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
        // The same identifier is returned by the optimizer and UpTo message enums as well.
        return "com.velmetia.codegen.reverse.oaw";
    }
}
