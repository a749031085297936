package com.velmetia.obf.processing;

import com.velmetia.linking.LinkEnd;

/**
 * An adapter to extend the capabilities of the standard IAdapterFactory.
 */
public interface Adapter2 {

	/**
	 * Tests if the source object can be adapted.
	 * 
	 * @param sourceObject The object to test
	 * @return true if it can be adapted, false else
	 * @see #adapt(Object)
	 */
	boolean matches(Object sourceObject);

	/**
	 * Adapts the the source object if possible.
	 * 
	 * @param sourceObject The object to adapt.
	 * @return The obtained adapter, if any.
	 * @see #matches(Object)
	 */
	LinkEnd adapt(Object sourceObject);
}
