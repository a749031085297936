/*
 * Declares the error codes that code generation reports, each pairing a message template with a
 * severity. Templates containing %s expect one argument for that placeholder. The first four are
 * errors and the three formatting codes are warnings. getPlugin tags every code with one fixed
 * plug-in identifier.
 */
package com.velmetia.codegen.format;

import com.velmetia.obf.logging.BaseMessage;
import com.velmetia.obf.errors.ErrorCode;

public final class CodeGenMessages extends BaseMessage {
	public final static ErrorCode NO_FRAGMENT_PROVIDER= new CodeGenMessages("There is no FragmentCountProvider registered.", ErrorCode.ErrorCategory.ERROR);
	public final static ErrorCode CODE_STYLE_UNKNOWN= new CodeGenMessages("Could not determine code style of element '%s'.", ErrorCode.ErrorCategory.ERROR);
	public final static ErrorCode BUFFER_ERROR= new CodeGenMessages("An error occured working on a compilation unit's buffer", ErrorCode.ErrorCategory.ERROR);
	public final static ErrorCode EDITOR_ERROR= new CodeGenMessages("An internal error occurred accessing an editor.", ErrorCode.ErrorCategory.ERROR);
	
	/**
	 * The formatting problems below are reported as warnings rather than errors.
	 */
	public final static ErrorCode FORMAT_ILLEGAL_EDIT= new CodeGenMessages("Error during code formatting. Illegal code edit tree (%s).", ErrorCode.ErrorCategory.WARNING);
	public final static ErrorCode FORMAT_BAD_LOCATION= new CodeGenMessages("Error during code formatting. Bad location (%s).", ErrorCode.ErrorCategory.WARNING);
	public final static ErrorCode FORMAT_ILLEGAL_CODE= new CodeGenMessages("File %s could not be formatted. Make sure your template produces legal Java code!", ErrorCode.ErrorCategory.WARNING);
	
	/**
	 * Private, so the seven constants are the only instances, and the key passed in is the
	 * readable message text itself.
	 */
	private CodeGenMessages(String key, ErrorCode.ErrorCategory sev) {
		super(key, sev);
	}

	@Override
	public String getPlugin() {
		return "com.velmetia.codegen";
	}

}
