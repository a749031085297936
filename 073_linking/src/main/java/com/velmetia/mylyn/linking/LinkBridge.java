/*
 * Extension contract for an identified bridge that finds objects related to a given object.
 */
package com.velmetia.mylyn.linking;

import java.util.Collection;

public interface LinkBridge {
	
	/**
	 * The ID of this bridge.
	 */
	public String getBridgeId();
	
	public boolean canHandle(Object object);
	
	public Collection<Object> getRelatedObjects(Object object, LinkTaskGroup group);
	
}
