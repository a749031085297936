/*
 * Error code enum with one constant whose message is a format string taking two %s values, the
 * property name and then the class name. Every constant reports the same plugin id.
 */
package com.velmetia.persistency.profile;

import com.velmetia.obf.errors.ErrorCode;

public enum OverrideError implements ErrorCode {

	/**
	 * The category groups this error with other undefined-target errors.
	 */
	UNDEFINED_OVERRIDE_TARGET(	"Cannot find property %s to override in class %s or any superclass.",ErrorCategory.UNDEFINED_TARGET );
	
	private final String message;
	private final ErrorCategory category;
	
	OverrideError(String message, ErrorCategory category ){
		this.message=message;
		this.category= category;
	}
	
	public String getMessage() {
		return message;
	}

	public ErrorCategory getCategory() {
		return category;
	}

	public String getPlugin() {
		return "com.velmetia.persistency.profile";
	}

}
