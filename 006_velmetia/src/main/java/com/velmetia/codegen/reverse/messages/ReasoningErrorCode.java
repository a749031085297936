/*
 * Lists the problems the reverse-reasoning step can report, each constant pairing a message
 * template with a fixed severity. The templates keep their %s placeholders unfilled. getMessage
 * returns the raw template to whatever consumes ProblemType, getCategory returns its severity, and
 * getPlugin returns one plugin id shared by every constant. There is no state beyond the two final
 * fields, which are set once per constant.
 */
package com.velmetia.codegen.reverse.messages;

import com.velmetia.obf.report.ProblemType;

public enum ReasoningErrorCode implements ProblemType{
	/**
	 * The assignments parser below uses the same text, but the two constants still tell the
	 * reporting sources apart, because enum identity, not message text, distinguishes them.
	 */
	IF_STATEMENT_PARSER_IDENTIFIED_MUTABLE("Identified %s as a mutable.", MessageSeverity.INFO),
	ASSIGNMENTS_PARSER_UNSUPPORTED_ASSIGNMENT("Unsupported assignment: Cannot infer a constraint for the rhs %s.", MessageSeverity.WARNING),
	ASSIGNMENTS_PARSER_IDENTIFIED_MUTABLE("Identified %s as a mutable.", MessageSeverity.INFO),
	ASSIGNMENTS_PARSER_ASSIGNMENT_ON_LVA("Applying a SetDirective on a ListValueAssignment is unsupported atm.", MessageSeverity.ERROR),
	FOR_EACH_PARSER_EMPTY_LOOP("Empty loop '%s' in %s. Skipping body.", MessageSeverity.WARNING),
	FOR_EACH_PARSER_UNSUPPORTED_LOOP("Unsupported loop %s in set-only-branch in %s. Skipping.", MessageSeverity.ERROR),
	/**
	 * Takes five arguments in order: variant count, what was matched, template name, position and
	 * a code excerpt. If it is formatted with String.format, passing fewer than five throws
	 * MissingFormatArgumentException.
	 */
	ABSTRACT_MATCHER_TOO_MANY_VARIANTS_FOUND("Found %s variants while matching %s in template '%s' at position %s. Code: '%s...'.", MessageSeverity.WARNING),
	ABSTRACT_MATCHER_INSUFFICIENT_RESULTS("Did not get enough results matching %s in %s (required %s - got %s).", MessageSeverity.ERROR),
	MULTI_MATCHER_UNSUPPORTED_MULTI_LOOKAHEAD_MATCHER("Cannot deal with MultiLookaheadMatcher!", MessageSeverity.ERROR),
	/**
	 * Messages without placeholders need no arguments when formatted.
	 */
	NO_STRATEGY_MATCHER_TODO_1("Not implemented: Delimiter matching.", MessageSeverity.ERROR),
	NO_STRATEGY_MATCHER_TODO_2("Not implemented: Disabled IGNORE_WHITESPACES.", MessageSeverity.ERROR),
	ABSTRACT_METHOD_EVALUATOR("There is no child at index '%s' in node '%s'.", MessageSeverity.ERROR),
	
	REASONING_ENGINE_UNSUPPORTED_NODE("Unsupported node: %s.", MessageSeverity.INFO),
	REASONING_ENGINE_DID_NOT_FIND_CORRECT_PARENT("Internal error accessing correct parent node.", MessageSeverity.INFO),
	REASONING_ENGINE_UNSUPPORTED_EQUALS("Unsupported check for equals between '%s' and '%s'.", MessageSeverity.WARNING),
	VARIABLE_NODE_REASONER_ERROR_ACCESSING_LVA("Error accessing  ListValueAssignment for variable '%s' - no ListValueAssignmentAvailable.", MessageSeverity.ERROR),
	VARIABLE_NODE_REASONER_ERROR_ACCESSING_LVA_2("Error accessing  ListValueAssignment for variable '%s' - using innermost loop.", MessageSeverity.ERROR),
	EQUALS_REASONER_UNSUPPORTED_STRING_LITERAL("Unsupported StringLiteral with two succeeding variables: '%s'. Skipping.", MessageSeverity.ERROR),
	EQUALS_REASONER_UNSUPPORTED_STRING_LITERAL_2("Unsupported node '%s' in StringLiteral. Skipping.", MessageSeverity.ERROR),
	DELIMITER_INFO_END_DELIMITER_NOT_FOUND("Did not find end delimiter for begin delimiter in template '%s': Did not find start delimiter.", MessageSeverity.WARNING),
	DELIMITER_INFO_END_DELIMITER_NOT_FOUND_2("Did not find end delimiter for begin delimiter in template '%s': Did not find anything at position %s.", MessageSeverity.WARNING),
	SET_DIRECTIVE_WITH_UNDEF_CONDITION_HANDLER("Unsupported RHS with type in expression '%s': %s.", MessageSeverity.WARNING)
	;
	
	private final String message;
	private final MessageSeverity level;
	
	/**
	 * Enum constructors are implicitly private, and each constant fixes its message and severity
	 * here once.
	 */
	private ReasoningErrorCode(String message, MessageSeverity level) {
		this.message = message;
		this.level = level;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public MessageSeverity getCategory() {
		return level;
	}
	
	@Override
	public String getPlugin() {
		// This is the same for every constant, so all these problems are reported under one plugin
		// id.
		return "com.velmetia.codegen.reverse";
	}
}
