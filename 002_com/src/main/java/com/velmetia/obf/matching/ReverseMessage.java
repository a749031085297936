/*
 * Catalogue of diagnostics for reversing parsed results back into a model. Each constant pairs a
 * message template with a severity category, and all constants report the same plugin identifier.
 */
package com.velmetia.obf.matching;

import static com.velmetia.obf.errors.ErrorCode.ErrorCategory.ERROR;
import static com.velmetia.obf.errors.ErrorCode.ErrorCategory.FATAL;
import static com.velmetia.obf.errors.ErrorCode.ErrorCategory.WARNING;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

/**
 * Enum of reverse messages.
 */
public enum ReverseMessage implements ErrorCode
{
	/**
	 * Takes three arguments in order: the class, its previous information and the new information.
	 * It is only a warning.
	 */
	CONFLICTING_CLASS_INFORMATION("Conflicting class information for class '%s' (was '%s' is now '%s').", WARNING),
	CONFLICTING_WITH_EXISTING_CLASS("Conflicting with existing class information for class '%s' (should be '%s' but is '%s').", WARNING),
	/**
	 * Has no placeholders, so no arguments are filled in.
	 */
	NO_CHILD_CASCADING("AbotToCreate cascading only allowed for ChildAboutToCreate.", ERROR),
	WRONG_SUBCLASS("Unsupported assignment subclass '%s'.", ERROR),
	/**
	 * Takes the error first, then the object, then the class.
	 */
	ERROR_CREATING_OBJECT("Internal error '%s' while creating object '%s' for class '%s'.", ERROR),
	ERROR_APPLYING_ASSIGNMENT("Internal error '%s' while processing assignment '%s'.", ERROR),
	CONFLICTING_FRAGMENTS("Internal error while processing a fragmented result: There are different values for an assignment %s vs %s.", ERROR),
	/**
	 * One of the few warnings about assignments; it flags a single assignment that received
	 * several values.
	 */
	NOT_SINGLE("Single Assignment '%s' has multiple values assigned. The variable may be mutable.", WARNING),
	NO_HANDLER("No handler found for expression '%s'.", ERROR),
	SINGLE_LHS("Single LHS can't be handled for '%s' for assignment '%s'.", ERROR),
	NO_FEATURE("No feature found in handler for '%s'.", ERROR),
	UNKNOWN_HANDLER("Unknown field handler for '%s'.", ERROR),
	NO_HANDLER_FOR_LHS("No handler found for LHS for expression '%s'.", ERROR),
	NO_RETURN_TYPE("No return type for feature '%s'.", ERROR),
	NULL_INSTANCE("Try to set field '%s' on null instance for assignment '%s'.", ERROR),
	EARLY_EVAL("Cannot change field '%s' on '%s' possibly due to too early evaluation.", WARNING),
	ERROR_SETTING_FIELD("Internal error '%s' while setting field '%s' for assignment '%s'.", ERROR),
	NO_REVERSE_EXECUTOR("No reverse method executer found for feature '%s' for assignment '%s'.", ERROR),
	UNKNOWN_EQUALS("Can't handle assignment with equals node '%s'.", ERROR),
	UNHANDLED_ASSIGNMENT("Can't handle assignment '%s'.", ERROR),
	REPLACING_FIELD("Replacing field '%s' with field '%s'.", WARNING),
	/**
	 * Reported as an error because layout information must not be stored twice.
	 */
	DUPLICATE_LAYOUT_INFO("Layout information '%s' already stored.", ERROR),
	UNPROCESSED_ASSIGNMENT("Assignment '%s' was not processed.", ERROR),
	UNCREATED_OBJECT("Couldn't create object '%s' for class '%s' with parameters '%s'.", ERROR),
	UNCREATED_ELEMENT("Element '%s' was not created.", ERROR),
	NO_FEATURE_FOUND("No feature found for container '%s'.", WARNING),
	FILEINFO_IS_NULL("Unable to reverse filename statement. Could not store layout and whitespaces for parsed resource '%s'.", ERROR),
	/**
	 * The only constant in the FATAL category.
	 */
	EVALUATION_EXCEPTION("Exception '%s' thrown in expressible '%s'.", FATAL),
	/**
	 * Takes two arguments, both describing the assignment being reasoned about.
	 */
	REASONER_EXCEPTION("Resoner throws exception for assignment '%s' and '%s'.", WARNING),
	SINGLE_VALUE_REQUIRED("String value required, got a '%s'.", ERROR),
	INCOMBATIBLE_TYPES("Found incombatible types: '%s' and '%s'.", ERROR),
	CHANGE_AFTER_CREATION("Can't change class after creation from '%s' to '%s'.", ERROR),
	SET_TO_EMPTY("Set to empty after creation.", WARNING),
	/**
	 * This and the next constant report that the parent was ignored, which lets processing
	 * continue.
	 */
	UNQUALIFIED_NAME("Cannot handle unqualified name '%s' - parent ignored!", ERROR),
	AMBIGUOUS_QUALIFIED_NAME("Ambiguous qualified name '%s' - parent ignored!", ERROR),
	COULD_NOT_CHANGE_TYPE("Couldn't change type from '%s' to '%s' (affected classifier: '%s')!", ERROR),
	INVALID_NAME("Classifier reverse information has an invalid name '%s'", ERROR),
	NULL_NAME("Classifier reverse information has no name", ERROR),
	ANY_TYPE_ELEMENT_FOUND("Found element of type AnyTime '%s'. Maybe a reference to a deleted stereotype?", WARNING),
	/**
	 * Uses four unquoted placeholders: the end, its owner, the opposite end and that end's type.
	 * The next constant takes the same four in the mirrored roles.
	 */
	INCONSISTENT_ASSOCIATION_END_OWNER("Inconsistent owner of association end: %s is owned by %s, but opposite end %s has type %s", WARNING),
	INCONSISTENT_ASSOCIATION_END_TYPE("Inconsistent type of association end: %s has type %s, but opposite end %s is owned by %s", WARNING),
	/**
	 * Last constant; it takes only the association end.
	 */
	ASSOCIATION_END_WITHOUT_TYPE("Association end %s has no type", ERROR);
	
	/**
	 * Template with %s placeholders that a caller fills in order.
	 */
	private final String message;
	/**
	 * Severity used to classify the report as a warning, error or fatal problem.
	 */
	private final ErrorCategory category;
	
	private ReverseMessage(String message, ErrorCategory category)
	{
		this.message = message;
		this.category = category;
	}

	public String getMessage() 
	{
		return message;
	}

	public ErrorCategory getCategory()
	{
		return category;
	}

	/**
	 * Every constant returns this same fixed plugin identifier.
	 */
	public String getPlugin()
	{
		return "com.velmetia.codegen.reverse";
	}
}
