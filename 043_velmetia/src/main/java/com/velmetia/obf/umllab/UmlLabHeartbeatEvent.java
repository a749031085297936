/*
 * A usage event with no properties, so its payload holds only the timestamp. Its product label
 * carries no version.
 */
package com.velmetia.obf.umllab;

import java.util.Collections;
import java.util.Map;

public class UmlLabHeartbeatEvent extends AbstractUsageEvent {

	private static final long serialVersionUID = 1L;

	@Override
	public String eventId() {
		return "UMLLabHeartbeat";
	}

	@Override
	public String productVersion() {
		return "UML Lab";
	}

	@Override
	protected Map<String, String> properties() {
		// An empty map makes payload produce just the "occuredAt" pair.
		return Collections.emptyMap();
	}

}
