package com.velmetia.obf.diagnostics;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;

import org.eclipse.core.runtime.Status;

/**
 * A status made from an error code: its severity and plug-in come from the code, its message is
 * the code's message filled with the given arguments.
 */
public class DiagnosticStatus extends Status {

	public DiagnosticStatus(final ErrorCode code, final Object[] args) {
		super(code.getCategory().getSeverity(), code.getPlugin(), ErrorReporter.format(code, args));
	}
}
