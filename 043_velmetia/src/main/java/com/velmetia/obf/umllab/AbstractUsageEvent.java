/*
 * Base for usage events. It stamps the creation time and serializes it, together with the subclass
 * properties, as a URL-encoded query string such as "occuredAt=1700000000000&product=A+B".
 */
package com.velmetia.obf.umllab;

import de.ixveza.platform.analytics.UsageEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;

public abstract class AbstractUsageEvent implements UsageEvent {

	private static final long serialVersionUID = 1L;
	private long occurredAt;

	protected AbstractUsageEvent() {
		super();
		// Taken once at construction in epoch milliseconds, so the payload reflects when the event
		// was created, not when it was sent.
		this.occurredAt = System.currentTimeMillis();
	}

	@Override
	public String payload() {
		StringBuilder sb = new StringBuilder();
		// The timestamp is written first and is not encoded, so every payload starts with it even
		// when there are no properties.
		sb.append("occuredAt=").append(this.occurredAt);
		for (Map.Entry<String, String> entry : properties().entrySet()) {
			try {
				sb.append("&").append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()));
				// A null value becomes the text "null". UTF-8 form encoding turns a space into
				// "+", for example.
				sb.append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8.name()));
			} catch (UnsupportedEncodingException e) {
				StatusLog.getCurrent().logWithException(LogMessage.Severity.ERROR,
						"Could not serialize uml lab event payload. (" + entry.getKey() + "," + entry.getValue() + ")", e);
			}
		}
		return sb.toString();
	}

	/**
	 * Iteration order of the returned map sets the order of pairs in the payload.
	 */
	protected abstract Map<String, String> properties();

}
