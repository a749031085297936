/*
 * Rejects every object in matches and returns null from adapt for any input.
 */
package com.velmetia.linking.navigation;

import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.processing.Adapter2;

public class NoOpSelectionLocator implements Adapter2 {

	public boolean matches(Object element) {
		return false;
	}

	public LinkEnd adapt(Object element) {
		return null;
	}
}
