/*
 * Holds the reverse engineering plugin's log and error texts as enum constants. Each constant
 * pairs a text containing zero or more %s placeholders with an ErrorCategory severity. A caller
 * picks a constant, reads the text through getMessage and the severity through getCategory, and
 * must supply one argument per placeholder, in the order the placeholders appear. getPlugin gives
 * every constant the same fixed plugin identifier, so all of them are attributed to one plugin.
 * The only per-constant state is two final fields set once when the enum initialises.
 */
package com.velmetia.obf.messages;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

/**
 * Log messages of the reverse engineering plugin, each with its format string
 * and severity level.
 */
public enum LogMessage implements ErrorCode
{
	/**
	 * The start text has no placeholder and is DEBUG, while its companion below is INFO and takes
	 * one argument, the elapsed time. The unit "ms" is already written after the placeholder, so
	 * the argument should be a bare number, for example 42 giving "took 42ms".
	 */
	UPDATING_TEMPLATES("Loading/Updating templates", ErrorCategory.DEBUG),
	UPDATING_TEMPLATES_DONE("Loading/Updating templates took %sms", ErrorCategory.INFO),
	ERROR_LOADING_TEMPLATES("Error loading template: '%s'", ErrorCategory.ERROR),
	REGISTERED_TEMPLATES_FOR_LANGUAGE("Registered templates for target language '%s'.",
			ErrorCategory.INFO),
	/**
	 * This key placeholder and the one in the crosslink variant below each take the single key
	 * that was already present, so the log shows which entry collided.
	 */
	DUPLICATE_IN_EXPRESSION_CACHE(
			"Internal error registering node for key '%s': Key already exists.",
			ErrorCategory.ERROR),
	DUPLICATE_IN_CROSSLINK_CACHE(
			"Internal error registering crosslink-node for key '%s': Already inserted.",
			ErrorCategory.ERROR),
	NO_TEMPLATE_FOR_LANGUAGE(
			"There is no template available for the target language '%s'.",
			ErrorCategory.ERROR),
	ERROR_ADDING_TEMPLATE_OPTIMIZER(
			"Error adding TemplateOptimizer: Did not find reference object adding %s",
			ErrorCategory.ERROR),
	NO_CONFIG_FOR_TARGETLANGUAGE(
			"Missing configuration for target language '%s'.",
			ErrorCategory.WARNING),
	ERROR_IN_TARGETLANGUAGE_CONFIGURATION(
			"Configuration for target language '%s' contains errors: %s",
			ErrorCategory.ERROR),
	/**
	 * There are two placeholders, file first and strategy second; swapping the arguments would put
	 * the strategy name where the file name belongs.
	 */
	FRONTEND_INIT_PARSING("Initializing parsing of '%s' (using strategy: '%s').",
			ErrorCategory.INFO),
	NO_START_ELEM_FOUND(
			"Did not find begin of iteration in loop '%s' (%s).",
			ErrorCategory.ERROR),
	FRONTEND_NO_ENTRY_TEMPLATE_AVAILABLE(
			"There are no entry templates available!",
			ErrorCategory.ERROR),
	FRONTEND_USER_CANCELED_PARSING("User canceled parsing",
			ErrorCategory.INFO),
	/**
	 * There are three placeholders, in order: file, limit and seconds. For example, "Foo.java",
	 * 1000 and 30 yield "Canceled parsing of 'Foo.java' - exceeded limit of 1000 unique parsings
	 * (= 30 seconds)."
	 */
	FRONTEND_THRESHOLD_REACHED(
			"Canceled parsing of '%s' - exceeded limit of %s unique parsings (= %s seconds).",
			ErrorCategory.WARNING),
	FRONTEND_PARSER_FOUND_NO_MATCH("Parser: No complete match found (parsing '%s').",
			ErrorCategory.WARNING),
	FRONTEND_FRAGMENT_FINDER_FOUND_NO_MATCH("FragmentFinder: No match found (parsing '%s').",
			ErrorCategory.ERROR),
	FRONTEND_GRAPH_PATH_FINDER_FOUND_NO_MATCH("GraphPathFinder: No path found (parsing '%s').",
			ErrorCategory.ERROR),
	FRONTEND_UNABLE_TO_UNDO_SET_DIRECTIVE(
			"Unable to undo a SetDirective: Variable '%s' occurs on the left side of a SetDirective in %s.",
			ErrorCategory.ERROR),
	/**
	 * This text has seven placeholders. The last one sits directly after "queue" with no space
	 * before it. The TIMINGS_2 to TIMINGS_6 texts below each begin with a space, so any of them
	 * fits into that slot without an extra separator.
	 */
	FRONTEND_TIMINGS_1(
			"Frontend.parse(): %sms: %s unique parsings (%s times 'new scope', %s times 'parent scope', %s times 'template scope'). %s ParserQueueElements left in queue%s.",
			ErrorCategory.INFO),
	/**
	 * The leading space is part of the text and must be kept. It separates this fragment from
	 * "queue" when it fills the last placeholder of FRONTEND_TIMINGS_1.
	 */
	FRONTEND_TIMINGS_2(" incl. parsing: %sms.",
			ErrorCategory.INFO),
	FRONTEND_TIMINGS_3(
			" incl. collecting of all results: %sms.", ErrorCategory.INFO),
	FRONTEND_TIMINGS_4(" incl. fragment matching: %sms.",
			ErrorCategory.INFO),
	FRONTEND_TIMINGS_5(
			" incl. graph path finding: %sms.", ErrorCategory.INFO),
	FRONTEND_TIMINGS_6(" incl. combining to a single result: %sms.",
			ErrorCategory.INFO),
	DEFAULT_CACHE_ELEMENT_ALREADY_INSERTED(
			"Inserting an already inserted element into the cache ('%s').",
			ErrorCategory.ERROR),
	/**
	 * Node and partition numbers in this group follow a literal '#', so they should be passed as
	 * plain numbers; for example, 7 prints as "#7".
	 */
	FRAGMENT_FINDER_SKIPPABLE_PREDECESSORS("Skippable predecessors of node #%s: %s.",
			ErrorCategory.DEBUG),
	FRAGMENT_FINDER_NOT_COVERABLE_PARTITION(
			"Node #%s prevents partition #%s to be covered.",
			ErrorCategory.DEBUG),
	FRAGMENT_FINDER_SKIP_PERMANENTLY("Skipping node #%s PERMANENTLY.",
			ErrorCategory.DEBUG),
	FRAGMENT_FINDER_CALC_SKIPPABLE_PREDECESSORS(
			"Calculating skippable alternative nodes (%s predecessors affected) took %sms.",
			ErrorCategory.INFO),
	/**
	 * These three INFO texts each take one count, the number of backtracking steps taken before
	 * cancelling, matching or failing.
	 */
	FRAGMENT_FINDER_USER_CANCELED_OPERATION("User canceled operation after %s backtracking steps.",
			ErrorCategory.INFO),
	FRAGMENT_FINDER_FOUND_ONE_MATCH("Found one match in %s backtracking steps.",
			ErrorCategory.INFO),
	FRAGMENT_FINDER_FOUND_NO_MATCH("Found no match in %s backtracking steps.",
			ErrorCategory.INFO),
	FRAGMENT_FINDER_CHOOSING_FROM_ONE_ELEMENTS(
			"ONE_ELEMENTS: choosing node index %s: %s.",
			ErrorCategory.DEBUG),
	FRAGMENT_FINDER_BACKTRACKING_IN_ONE_ELEMENTS(
			"Backtracking in ONE_ELEMENTS: Last available node is not on the same path.",
			ErrorCategory.DEBUG),
	FRAGMENT_FINDER_CHOOSING_FROM_LOWEST_PRIORITY(
			"LOWEST_PRIORITY: choosing node index %s: %s.",
			ErrorCategory.DEBUG),
	FRAGMENT_FINDER_NO_NODE_TO_CONTINUE_FOUND(
			"Backtracking : No node to continue found.",
			ErrorCategory.DEBUG),
	FRAGMENT_FINDER_BACKTRACKING_IN_ONE_ELEMENTS_2(
			"Backtracking in ONE_ELEMENTS: No node left in %s.",
			ErrorCategory.DEBUG),
	FRAGMENT_DEPENDENCY_CHOOSING_NODE("FRAGMENT_DEPENDENCY: choosing node index %s: %s.",
			ErrorCategory.DEBUG),
	FRAGMENT_DEPENDENCY_BACKTRACKING(
			"Backtracking in FRAGMENT_DEPENDENCY: No fragment left to satisfy id %s.",
			ErrorCategory.DEBUG),
	FRAGMENT_DEPENDENCY_BACKTRACKING_2(
			"Backtracking in FRAGMENT_DEPENDENCY: Not all fragments are completed.",
			ErrorCategory.DEBUG),
	FRAGMENT_DEPENDENCY_BACKTRACKING_3(
			"Backtracking in FRAGMENT_DEPENDENCY: There are currently no fragments left to complete #%s.",
			ErrorCategory.DEBUG),
	FRAGMENT_DEPENDENCY_NODE_NOT_COMPLETABLE(
			"FRAGMENT_DEPENDENCY: Node is not completable at all: %s.",
			ErrorCategory.DEBUG),
	FRAGMENT_DEPENDENCY_FRAGMENT_WITHOUT_ID(
			"FRAGMENT_DEPENDENCY: Fragment match without a part-id: %s.",
			ErrorCategory.ERROR),
	CONTINUING_THIS_DEPENDENCY_NODE_NOT_COMPLETABLE(
			"ContinuingThisDependency: Node is not completable at all: %s.",
			ErrorCategory.DEBUG),
	/**
	 * Takes four arguments. The first two fill the "%s vs %s" pair and the next two fill the
	 * bracketed pair.
	 */
	XREASONING_BACKTRACKING(
			"Backtracking in XREASONING %s vs %s (%s vs %s).",
			ErrorCategory.DEBUG),
	
	
	CONTINUING_THIS_DEPENDENCY_BACKTRACKING(
			"Backtracking in ContinuingThisDependency: There are currently no results available to complete #%s.",
			ErrorCategory.DEBUG),
	CONTINUING_THIS_DEPENDENCY_BACKTRACKING_2(
			"Backtracking in ContinuingThisDependency: Backtracking %s time(s) at once as no compatible node was found for #%s.",
			ErrorCategory.DEBUG),
	CONTINUING_THIS_DEPENDENCY_CHOOSING_NODE(
			"ContinuingThisDependency: choosing node index %s: %s.",
			ErrorCategory.DEBUG),
	/**
	 * The two file placeholders form a range, for example 1 and 50 printing "files 1-50". The
	 * third placeholder is already followed by "mb", so it expects a bare number of megabytes.
	 */
	ROUNDTRIP_OPERATION_MEMORY_BEFORE_PARSING(
			"Memory consumption before parsing (files %s-%s): %smb.",
			ErrorCategory.DEBUG),
	ROUNDTRIP_OPERATION_MEMORY_AFTER_PARSING(
			"Memory consumption after parsing (files %s-%s): %smb.",
			ErrorCategory.DEBUG),
	/**
	 * Three arguments: file count, line count and milliseconds. For example, 12, 3400 and 850 give
	 * "Parsing 12 files (= 3400 loc) took 850ms".
	 */
	ROUNDTRIP_OPERATION_PARSING_SUMMARY("Parsing %s files (= %s loc) took %sms",
			ErrorCategory.INFO),
	ERROR_REFRESHING_FILE("An error occurred refreshing the file %s: %s",
			ErrorCategory.ERROR),
	ROUNDTRIP_OPERATION_MODEL_MAPPING_SUMMARY("ModelMapping took %sms",
			ErrorCategory.INFO),
	ROUNDTRIP_OPERATION_ASSURE_GENERATED_CODE_SUMMARY("AssureGeneratedCodeOperation took %sms",
			ErrorCategory.INFO),
	ROUNDTRIP_OPERATION_SUMMARY("RoundtripOperation for %s files (= %s loc) took %sms",
			ErrorCategory.INFO),
	QUEUE_WORKER_SUMMARY("FrontendQueueWorker: Processed %s unique nodes in %s ms.",
			ErrorCategory.INFO),
	RESULT_NODE_PARTIAL_MATCH_WITHOUT_PART_ID("Partial match without partId (in %s)!",
			ErrorCategory.ERROR),
	META_STRATEGY_PARSER_ERROR_READING_MAPPINGS_FILE(
			"Error reading strategy mapping file '%s': %s.",
			ErrorCategory.ERROR),
	META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION(
			"Error reading instruction '%s' (in strategy mapping file '%s'): %s",
			ErrorCategory.ERROR),
	META_STRATEGY_PARSER_ERROR_FROM_EXTENSION(
			"Error reading instruction '%s' (in plugin extension '%s'): %s",
			ErrorCategory.ERROR),
	CONSTRAINT_PRESERVING_METHOD_UNSUPPORTED_VARIABLE(
			"Unsupported variable: Required a method with a variable as parameter no %s (%s)",
			ErrorCategory.ERROR),
	/**
	 * The text itself states the fallback that is taken, and its severity is WARNING rather than
	 * ERROR. It takes four arguments: the convention, the call target and two bracketed values.
	 */
	DELEGATING_HANDLER_FALLBACK(
			"Unsupported convention '%s' for call target of '%s' - using SingleLineConvention as fallback (%s, %s)",
			ErrorCategory.WARNING),
	/**
	 * Has no placeholder, so it needs no arguments.
	 */
	REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR(
			"Error creating ReverseMethodExecutor: Classloader problems?",
			ErrorCategory.ERROR),
	REVERSE_PROVIDER_MAPPINGS_FILE_NOT_FOUND(
			"Could not find strategy mapping file '%s'.",
			ErrorCategory.ERROR),
	SUCCESSOR_TOOL_LOOP_WITH_EMPTY_BODY(
			"Loop with empty body: 'foreach %s in %s'.",
			ErrorCategory.ERROR),
	SUCCESSOR_TOOL_UNSUPPORTED_NODE(
			"Unsupported node '%s' in template '%s'.",
			ErrorCategory.ERROR),
	BASIC_OPTIMIZER_TODO(
			"TODO implement me: Found a static optimizable ElseIfStatement '%s'.",
			ErrorCategory.WARNING),
	SIMPLE_LOGIC_HANDLER_UNSUPPORTED_EQ_NODE(
			"TODO: Unsupported EqualsNode with rhs '%s' .",
			ErrorCategory.WARNING),
	SIMPLE_LOGIC_HANDLER_UNSUPPORTED_NODE(
			"TODO: Unsupported TemplateNode '%s' in %s (context '%s').",
			ErrorCategory.WARNING),
	COMMENT_INTERPRETER_HELPER_ILLEGAL_STATE(
			"Illegal state: Unable to add convention '%s': Result is null though underConditions is true!",
			ErrorCategory.ERROR),
	COMMENT_INTERPRETER_PARSE_ERROR(
			"Parse error in %s. Unsupported action '%s'. '+=', '-=' or ':=' required.",
			ErrorCategory.ERROR),
	COMMENT_INTERPRETER_PARSE_ERROR_2(
			"Parse error in %s. Unsupported instruction '%s'. Error reading arguments.",
			ErrorCategory.ERROR),
	CONSTRAINT_RESOLVER_UTIL_TODO("TODO: Implement appending of '%s' with '%s'.",
			ErrorCategory.ERROR),
	CONSTRAINT_RESOLVER_UTIL_CANNOT_INFER_CONSTRAINT(
			"Cannot infer a convention for the string literal '%s'.",
			ErrorCategory.WARNING),
	CONSTRAINT_RESOLVER_UTIL_NO_CONSTRAINT_FOR_VARIABLE(
			"No convention for variable '%s' in %s.",
			ErrorCategory.WARNING),
	DELIMITER_PARSER_ERROR_PARSING_CODE("Error parsing source code fragment.",
			ErrorCategory.ERROR),
	/**
	 * The placeholder takes the character position near the unclosed string literal.
	 */
	DELIMITER_PARSER_ERROR_PARSING_CODE_2(
			"Error parsing source code: Found string literal that is not closed around pos %s.",
			ErrorCategory.ERROR),
	SOURCE_CODE_PARTITITIONER_DEBUG("Partition: %s",
			ErrorCategory.DEBUG),
	SOURCE_CODE_PARTITITIONER_SUMMARY("Partitioning %s leaf nodes to %s partitions took %sms.",
			ErrorCategory.INFO),
	ROUNDTRIP_MANAGER_NO_MODEL_LOADED(
			"No model loaded - skipping reverse engineering of selected files.",
			ErrorCategory.ERROR),
	NO_TARGET_LANGUAGE_SET("No target language set",
			ErrorCategory.INFO),
	NO_USAGE_TYPES_CONTRIBUTED_BY_CURRENT_LANGUAGE(
			"No usage types contributed by %s.",
			ErrorCategory.INFO),
	SOURCE_CODE_IFILE_REQUIRED("SourceCode with IFile required, got %s.",
			ErrorCategory.ERROR),
	NO_ELEMENT_FOUND("No element found for %s.",
			ErrorCategory.WARNING),
	MULTIPLE_MATCHING_USAGE_KIND_FOUND(
			"Found multiple matching types of usages for %s.",
			ErrorCategory.WARNING),
	USAGE_KIND_NOT_DETECTED(
			"UsageKind not detected. Usage %s, element '%s'.",
			ErrorCategory.INFO),
	MODEL_ELEMENT_FOR_USAGE_NOT_FOUND("Did not find model element representing usage %s.",
			ErrorCategory.WARNING),
	ERROR_GENERATING_CODE("Error generating code for element '%s' with template '%s'.",
			ErrorCategory.ERROR),
	ONLY_APPENDER_MATCHES_AVAILABLE(
			"There are only appender fragments available (for %s). Cannot map assignments of these matches to the model.",
			ErrorCategory.WARNING),
	ONLY_EMPTY_MATCHES(
			"There are only empty fragments available (for %s). Cannot map assignments of these matches to the model.",
			ErrorCategory.WARNING),
	NO_QUEUE_ELEM_FOUND("Did not find ParserQueueElement for given result.",
			ErrorCategory.WARNING),
	FRAGMENT_FINDER_STACK_BEFORE_POP(
			"Stack before pop: [%s]", ErrorCategory.DEBUG),
	FRAGMENT_FINDER_INCONSISTENT_COMPARATOR(
			"Inconsistent comparator result for node %s is before node %s but returns > 0",
			ErrorCategory.ERROR),
	FRAGMENT_FINDER_SORTING_NODES(
			"Sorting nodes with the FragmentComparator took %sms.",
			ErrorCategory.INFO),
	UNSUPPORTED_MULTIPLE_RESULTS_IN_INSPECTOR_FRAGMENT(
			"Multiple results in InspectorFragment (see #658).",
			ErrorCategory.WARNING),
	MODEL_IS_PROXY_SKIPPING_ROUNDTRIP(
			"The given model '%s' has been unloaded so the round trip operation is not necessary.",
			ErrorCategory.WARNING),
	ITERATOR_TRACE_NOT_AVAILABLE("No Iterator Trace available!",
			ErrorCategory.ERROR),
	NO_ELEMENT_GIVEN("No Element given!",
			ErrorCategory.ERROR),
	DIFF_IN_NON_WS("Content string differs: '%s' vs '%s'",
			ErrorCategory.ERROR),
	NO_CONTAINER_FOUND_FOR_FRAGMENT(
			"No AssignmentContainer found for fragment '%s'. Using assignments directly.",
			ErrorCategory.WARNING),
	INTERNAL_ERROR_INSTANTIATING_TEXT_NODE(
			"An internal error occurred instantiating a TextNode.",
			ErrorCategory.ERROR),
	INTERNAL_ERROR_UPDATING_TEMPLATES(
			"An internal error occurred while loading/updating templates.",
			ErrorCategory.ERROR),
	/**
	 * Has four placeholders: two names, then the template, then the unsupported type.
	 */
	INTERNAL_ERROR_CHECKING_CONTAINMENT(
			"An internal error occurred checking containment of '%s' and '%s' in template '%s': Unsupported type '%s'.",
			ErrorCategory.ERROR),
	PREVENTED_SELF_RECURSION("An internal error occurred: Prevented self-recursion accessing result node (#1340).",
			ErrorCategory.ERROR),
	/**
	 * A complete sentence naming the file, with one placeholder for the file name.
	 */
	PARSER_FOUND_NO_MATCH(
			"The reverse engineering mechanism was unable to analyze the file '%s'. The file contains text that does not match any of the current templates." ,
			ErrorCategory.ERROR),
	EXCEPTION_IN_ROLLBACK(
			"Exception in rollback.",
			ErrorCategory.ERROR),
	
	/**
	 * The "\n" escape puts the parsed source on its own lines after the heading. The assignments
	 * text below is laid out the same way.
	 */
	PARSER_RESULT_DEBUG_SOURCE(
			"Parsed source:\n%s",
			ErrorCategory.DEBUG),
	PARSER_RESULT_DEBUG_ASSIGNMENTS(
			"Resulting assignments:\n%s",
			ErrorCategory.DEBUG),
	MODEL_MAPPING_DEBUG(
			"Model Mapping - %s: %s",
			ErrorCategory.DEBUG),
	/**
	 * This last constant ends with the semicolon that closes the constant list. Any new constant
	 * must go before it, with a comma after the previous one.
	 */
	FRAGMENT_FINDER_GIVING_UP(
			"Detecting compatible matches took to long. Skipping after %s backtracking steps.",
			ErrorCategory.ERROR);

	
	/**
	 * Holds the text, placeholders included, exactly as written in the constant.
	 */
	private final String message;
	/**
	 * The severity returned by getCategory. Despite the field's name, it holds an ErrorCategory.
	 */
	private final ErrorCategory level;

	/**
	 * Every constant must pass both a text and a severity. Constants receive their ordinal() in
	 * declaration order, so inserting or reordering constants changes their ordinals and their
	 * compareTo ordering.
	 */
	LogMessage(final String message, final ErrorCategory level)
	{
		this.message = message;
		this.level = level;
	}

	/**
	 * Returns the text with its placeholders still unfilled; supplying the arguments is left to
	 * the caller.
	 */
	public String getMessage()
	{
		return this.message;
	}

	/**
	 * Returns the ErrorCategory given at construction, one of DEBUG, INFO, WARNING or ERROR for
	 * the constants here.
	 */
	public ErrorCategory getCategory()
	{
		return this.level;
	}

	@Override
	public String getPlugin()
	{
		// Returns the same identifier for every constant, so the plugin cannot differ from one
		// message to another.
		return "com.velmetia.codegen.reverse";
	}
}
