/*
 * Diagnostic codes for the diagrams editor. Each constant carries its own message and log level,
 * and every code reports the editor plugin's ID as its origin.
 */
package com.velmetia.diagrams;

import com.velmetia.diagrams.editpart.DiagramsPlugin;
import com.velmetia.obf.logging.DiagnosticCode;

public enum DiagramError implements DiagnosticCode{
	FAIL_CREATE_DIAGRAM("Cannot create class diagram", LogLevel.ERROR);

	private final String message;
	private final LogLevel severity;

	private DiagramError(final String message, final LogLevel severity) {
		this.message = message;
		this.severity = severity;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public LogLevel getSeverity() {
		return this.severity;
	}

	@Override
	public String getPlugin() {
		return DiagramsPlugin.PLUGIN_ID;
	}

}
