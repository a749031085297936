package com.velmetia.codegen.format;

import com.velmetia.obf.logging.BaseMessage;
import com.velmetia.obf.logging.ErrorMessages;

/**
 * Message constants for this plugin, each pairing a text, some with a %s placeholder for the
 * detail, with a log severity.
 */
public final class CodeGenMessages extends BaseMessage {
	public final static ErrorMessages NO_FRAGMENT_PROVIDER= new CodeGenMessages("There is no FragmentCountProvider registered.", ErrorMessages.LogSeverity.ERROR);
	public final static ErrorMessages CODE_STYLE_UNKNOWN= new CodeGenMessages("Could not determine code style of element '%s'.", ErrorMessages.LogSeverity.ERROR);
	public final static ErrorMessages BUFFER_ERROR= new CodeGenMessages("An error occured working on a compilation unit's buffer", ErrorMessages.LogSeverity.ERROR);
	public final static ErrorMessages EDITOR_ERROR= new CodeGenMessages("An internal error occurred accessing an editor.", ErrorMessages.LogSeverity.ERROR);
	
	/**
	 * Formatting problems are logged as warnings rather than errors.
	 */
	public final static ErrorMessages FORMAT_ILLEGAL_EDIT= new CodeGenMessages("Error during code formatting. Illegal code edit tree (%s).", ErrorMessages.LogSeverity.WARNING);
	public final static ErrorMessages FORMAT_BAD_LOCATION= new CodeGenMessages("Error during code formatting. Bad location (%s).", ErrorMessages.LogSeverity.WARNING);
	public final static ErrorMessages FORMAT_ILLEGAL_CODE= new CodeGenMessages("File %s could not be formatted. Make sure your template produces legal Java code!", ErrorMessages.LogSeverity.WARNING);
	
	/**
	 * Private, so the constants above are the only instances.
	 */
	private CodeGenMessages(String key, ErrorMessages.LogSeverity sev) {
		super(key, sev);
	}

	@Override
	public String getPlugin() {
		// Plugin id that these messages are attributed to.
		return "com.velmetia.codegen";
	}

}
