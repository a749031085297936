package com.velmetia.diagrams;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.status.ErrorInfo;

public enum DiagramError implements ErrorInfo {

	FAIL_CREATE_DIAGRAM("Cannot create class diagram", ErrorCategory.ERROR);

	private final String message;
	private final ErrorCategory category;

	private DiagramError(String message, ErrorCategory category) {
		this.message = message;
		this.category = category;
	}

	public String getMessage() {
		return message;
	}

	public ErrorCategory getCategory() {
		return category;
	}

	/**
	 * Every constant reports the diagrams editor plugin ID, so errors always appear under that
	 * plugin.
	 */
	public String getPlugin() {
		return DiagramsEditorPlugin.PLUGIN_ID;
	}
}
