package com.velmetia.obf.listener;

import com.velmetia.obf.model.License;
import com.velmetia.uml.messages.UmlLabPlugin;

/**
 * Passes messages on to the message sink of the licensing frontend, if it has one.
 */
public class ForwardingProductMessageSink implements ProductMessageSink {
	public void reportMessage(License license, String message) {
		UmlLabPlugin plugin = UmlLabPlugin.getInstance();
		ProductMessageSink sink = plugin == null ? null : plugin.getLicensingFrontend().getMessageSink();
		if (sink != null) {
			sink.reportMessage(license, message);
		}
	}
}
