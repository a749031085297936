/*
 * Defines the formatting feedback messages as shared constants. Each one is built once, through
 * the private constructor, from a message text and a severity category, and callers reference
 * these instances instead of creating new ones.
 */
package com.velmetia.obf.formatting;

import com.velmetia.obf.logging.BaseMessage;
import com.velmetia.obf.errors.ErrorCode;

/**
 * All formatting feedback messages.
 */
public final class CodeFormatMessages extends BaseMessage {
	/**
	 * The first four constants use the ERROR category. The later group uses WARNING.
	 */
	public static final ErrorCode noFragmentCountProvider = new CodeFormatMessages("There is no FragmentCountProvider registered.", ErrorCode.ErrorCategory.ERROR);
	/**
	 * The text holds one '%s' placeholder for the element in question, as do illegalEditTree,
	 * badLocation and unformattableFile.
	 */
	public static final ErrorCode unknownCodeStyle = new CodeFormatMessages("Could not determine code style of element '%s'.", ErrorCode.ErrorCategory.ERROR);
	public static final ErrorCode bufferError = new CodeFormatMessages("An error occured working on a compilation unit's buffer", ErrorCode.ErrorCategory.ERROR);
	public static final ErrorCode editorError = new CodeFormatMessages("An internal error occurred accessing an editor.", ErrorCode.ErrorCategory.ERROR);

	public static final ErrorCode illegalEditTree = new CodeFormatMessages("Error during code formatting. Illegal code edit tree (%s).", ErrorCode.ErrorCategory.WARNING);
	public static final ErrorCode badLocation = new CodeFormatMessages("Error during code formatting. Bad location (%s).", ErrorCode.ErrorCategory.WARNING);
	public static final ErrorCode unformattableFile = new CodeFormatMessages("File %s could not be formatted. Make sure your template produces legal Java code!", ErrorCode.ErrorCategory.WARNING);

	/**
	 * Because the constructor is private, the set of messages is fixed to the constants declared
	 * above.
	 */
	private CodeFormatMessages(String message, ErrorCode.ErrorCategory severity) {
		super(message, severity);
	}

	/**
	 * Every constant reports the same fixed plugin identifier, since none of them overrides this
	 * method.
	 */
	public String getPlugin() {
		return "com.velmetia.codegen";
	}
}
