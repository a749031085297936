/*
 * Lists the problems raised while preprocessing templates and assigning content conventions, each
 * constant pairing a format-style message with a fixed MessageSeverity. The accessors return the
 * stored template and severity unchanged. getPlugin returns the same plugin id as
 * ReasoningErrorCode in this package, so template problems and reasoning problems group under one
 * plugin.
 */
package com.velmetia.codegen.reverse.messages;

import com.velmetia.obf.report.ProblemType;

public enum TemplateErrorCode implements ProblemType{
	BASIC_OPTIMIZER_DUPLICATE_DELIMITER("Duplicate delimiter declaration in '%s' with id %s.", MessageSeverity.ERROR),
	TEXT_NODE_OPTIMIZER_NO_SUCCESSORS("No successors found for TextNode '%s' in %s.", MessageSeverity.ERROR),
	STRATEGY_ASSIGNER_NO_HANDLER_ASSIGNED("Variable '%s' has no Class/FeatureHandler assigned (in %s).", MessageSeverity.WARNING),
	STRATEGY_ASSIGNER_NO_CONVENTION_FOUND("No ContentConvention found for variable '%s' in %s.", MessageSeverity.WARNING),
	/**
	 * Takes four arguments: the variable, the location and two context values. The quotes around
	 * the last two are literal text in the output.
	 */
	STRATEGY_ASSIGNER_NO_CONVENTION_FOUND_WITH_CONTEXT("No ContentConvention found for variable '%s' in %s (context: '%s', '%s').", MessageSeverity.WARNING),
	STRATEGY_ASSIGNER_NO_CONVENTION_FOR_ASSIGNMENT("No ContentConvention found for rhs '%s' of assignment '%s' (in %s).", MessageSeverity.WARNING),
	STRATEGY_ASSIGNER_NO_MAPPINGS_AVAILABLE("No mappings available.", MessageSeverity.ERROR),
	STRATEGY_ASSIGNER_IMPLEMENT_ME("TODO: Implement combine for '%s' and '%s'.", MessageSeverity.ERROR),
	UNSUPPORTED_PARENT_WHILE_REPLACING_EXTENSION_("Unsupported parent node '%s' while replacing ExtensionVariableNode '%s' in template '%s'.", MessageSeverity.ERROR),
	/**
	 * Takes three placeholders in the order convention, template, index. The fallback to the
	 * default convention is only described by this text; the enum itself performs nothing.
	 */
	UNSUPPORTED_QUALIFIED_NAME_("Unsupported QualifiedNameConvention '%s' in template '%s': A single character as separator is required at index '%s'. Falling back to the default convention.", MessageSeverity.ERROR),
	UNKNOWN_CONTENT_CONVENTION("Unknown ContentConvention '%s' - please check the spelling.", MessageSeverity.ERROR),
	CONTENT_CONVENTION_REQUIRED("Object of type ContentConvention required, instead got a '%s'", MessageSeverity.ERROR),
	ERROR_INSTANTIATING_CONTENT_CONVENTION("An error occured while instantiating a '%s': '%s'", MessageSeverity.ERROR),
	ERROR_CONFIGURING_CONTENT_CONVENTION("An error occured while configuring a '%s': '%s'", MessageSeverity.ERROR),
	QUALIFIED_NAME_CONVENTION_CHAR_REQUIRED("Error configuring a QualifiedNameConvention: need a single character as parameter, instead got a '%s'.", MessageSeverity.ERROR),
	QUALIFIED_NAME_CONVENTION_NUMBER_REQUIRED("Error configuring a QualifiedNameConvention: need an integer pointing to the parameter to be used as separator, instead got a '%s'.", MessageSeverity.ERROR),
	/**
	 * This is the only WARNING among the QualifiedNameConvention entries, while the neighbouring
	 * char and number requirements are ERROR.
	 */
	QUALIFIED_NAME_CONVENTION_TRUE_REQUIRED("There possibly is a error in a QualifiedNameConvention - first param should be 'true' but instead is '%s'.", MessageSeverity.WARNING),
	FILE_NODE_OPTIMIZER_NO_WAY_TO_ENTRY_TEMPLATE("Internal error while preprocessing templates. Did not find backtrace from the current template '%s' to the entry template.", MessageSeverity.ERROR),
	BLOCK_NODE_OPTIMIZER_NO_ROOT_NODE("Internal error while preprocessing templates. Cannot determine if template '%s' generates some output.", MessageSeverity.ERROR),
	/**
	 * The trailing comma before the semicolon is legal Java and lets constants be appended without
	 * editing this line.
	 */
	;
	
	private final String message;
	private final MessageSeverity level;
	
	private TemplateErrorCode(String message, MessageSeverity level) {
		this.message = message;
		this.level = level;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public MessageSeverity getCategory() {
		// Severity is fixed per constant and callers cannot change it, so reclassifying a problem
		// means editing its constant.
		return level;
	}

	@Override
	public String getPlugin() {
		return "com.velmetia.codegen.reverse";
	}
}
