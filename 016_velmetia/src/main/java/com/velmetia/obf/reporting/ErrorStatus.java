package com.velmetia.obf.reporting;

import com.velmetia.obf.errors.ErrorCode;

import org.eclipse.core.runtime.Status;

/**
 * A status made from an error code: the code's message filled with the given values, its category's
 * severity and its plugin id. A trailing Throwable value becomes the status exception.
 */
public class ErrorStatus extends Status {

	public ErrorStatus(ErrorCode code, Object... args) {
		super(code.getCategory().getSeverity(), code.getPlugin(),
				ErrorReporter.format(code, args == null ? new Object[0] : args),
				args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
						? (Throwable) args[args.length - 1] : null);
	}
}
