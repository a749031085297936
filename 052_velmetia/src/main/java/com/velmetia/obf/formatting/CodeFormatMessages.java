package com.velmetia.obf.formatting;

import com.velmetia.obf.messages.AbstractMessage;
import com.velmetia.obf.messages.Message;

/**
 * All formatting feedback messages.
 */
public final class CodeFormatMessages extends AbstractMessage {
	/**
	 * The first four messages are errors. The last three, raised during formatting itself, are
	 * warnings.
	 */
	public static final Message noFragmentCountProvider = new CodeFormatMessages("There is no FragmentCountProvider registered.", Message.Severity.ERROR);
	public static final Message unknownCodeStyle = new CodeFormatMessages("Could not determine code style of element '%s'.", Message.Severity.ERROR);
	public static final Message bufferError = new CodeFormatMessages("An error occured working on a compilation unit's buffer", Message.Severity.ERROR);
	public static final Message editorError = new CodeFormatMessages("An internal error occurred accessing an editor.", Message.Severity.ERROR);

	/**
	 * Each message with %s expects exactly one argument when formatted.
	 */
	public static final Message illegalEditTree = new CodeFormatMessages("Error during code formatting. Illegal code edit tree (%s).", Message.Severity.WARNING);
	public static final Message badLocation = new CodeFormatMessages("Error during code formatting. Bad location (%s).", Message.Severity.WARNING);
	public static final Message unformattableFile = new CodeFormatMessages("File %s could not be formatted. Make sure your template produces legal Java code!", Message.Severity.WARNING);

	/**
	 * The constructor is private, so these constants are the only instances.
	 */
	private CodeFormatMessages(String message, Message.Severity severity) {
		super(message, severity);
	}

	/**
	 * The same identifier is returned for every message in this class.
	 */
	public String getPlugin() {
		return "com.velmetia.codegen";
	}
}
