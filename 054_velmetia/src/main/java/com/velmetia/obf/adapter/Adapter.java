/*
 * Converts arbitrary objects into link endpoints; canAdapt tells whether adapt can handle the
 * object.
 */
package com.velmetia.obf.adapter;

import com.velmetia.linking.LinkEnd;

public interface Adapter {

	boolean canAdapt(Object o);
	LinkEnd adapt(Object o);
}
