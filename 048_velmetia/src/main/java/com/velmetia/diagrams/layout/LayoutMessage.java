package com.velmetia.diagrams.layout;

/**
 * Log messages of this plugin. Each constant carries a format string with %s placeholders and a
 * category. getPlugin ties it to LayoutPlugin.PLUGIN_ID.
 */
public enum LayoutMessage implements com.velmetia.logging.LogMessage {

	/**
	 * Layout information, msg argument 1 is duration of the layout in ms, argument 2 is the 
	 * number of nodes, argument 3 is the number of edges.
	 */
	LAYOUT_DURATION("Layout took %sms (%s nodes, %s edges).", com.velmetia.logging.LogMessage.Severity.INFO);
	
	private final String message;
	private final com.velmetia.logging.LogMessage.Severity category;

	private LayoutMessage(String message, com.velmetia.logging.LogMessage.Severity category) {
		this.message = message;
		this.category = category;
	}
	
	public String getMessage() {
		return message;
	}

	public com.velmetia.logging.LogMessage.Severity getSeverity() {
		return category;
	}

	public String getPlugin() {
		return LayoutPlugin.PLUGIN_ID;
	}
}
