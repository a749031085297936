/*
 * Defines the layout plugin's log message schema. Its one INFO constant has three %s placeholders,
 * filled in order by duration in ms, node count and edge count, and each message names PLUGIN_ID
 * as its plugin.
 */
package com.velmetia.diagrams.layout;

import com.velmetia.obf.logging.MessageSchema;

/**
 * Messageschema for messages in the layout plugin.
 */
public enum LayoutMessage implements MessageSchema {
	LAYOUT_DURATION("Layout took %sms (%s nodes, %s edges).", MessageSchema.Category.INFO);

	private final String message;
	private final MessageSchema.Category category;

	LayoutMessage(String message, MessageSchema.Category category) {
		this.message = message;
		this.category = category;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public MessageSchema.Category getCategory() {
		return category;
	}

	@Override
	public String getPlugin() {
		return LayoutPlugin.PLUGIN_ID;
	}
}
