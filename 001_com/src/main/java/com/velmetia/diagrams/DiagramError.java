/*
 * Defines the diagram plugin's log messages, each pairing its message text with a severity and
 * reporting the diagram editor plugin's ID as its source.
 */
package com.velmetia.diagrams;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.logging.LogMessage;

public enum DiagramError implements LogMessage {

	FAIL_CREATE_DIAGRAM("Cannot create class diagram", Severity.ERROR);

	private final String message;
	private final Severity category;

	private DiagramError(String message, Severity category) {
		this.message = message;
		this.category = category;
	}

	public String getMessage() {
		return message;
	}

	public Severity getSeverity() {
		return category;
	}

	public String getPlugin() {
		return DiagramsEditorPlugin.PLUGIN_ID;
	}
}
