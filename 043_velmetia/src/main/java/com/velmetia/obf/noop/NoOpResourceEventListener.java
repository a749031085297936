/*
 * Implements the resource event callback with an empty body, so every event is silently discarded.
 */
package com.velmetia.obf.noop;

import java.net.URL;

import com.velmetia.obf.event.ResourceEventListener;

public class NoOpResourceEventListener implements ResourceEventListener {

	@Override
	public void handleResourceEvent(Object owner, String type, URL model, String message) {
		// do nothing
	}

}
