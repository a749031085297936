/*
 * Declares a single callback taking an owner, type, model URL and message.
 */
package com.velmetia.obf.event;

import java.net.URL;

public interface ResourceEventListener {

	public void handleResourceEvent(Object owner, String type, URL model, String message);
}
