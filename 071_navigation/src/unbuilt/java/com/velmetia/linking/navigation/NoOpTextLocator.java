/*
 * Like the other no-op adapters, it matches nothing and adapts every object to null.
 */
package com.velmetia.linking.navigation;

import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.processing.Adapter2;

public class NoOpTextLocator implements Adapter2 {

	public boolean matches(Object element) {
		return false;
	}

	public LinkEnd adapt(Object element) {
		return null;
	}
}
