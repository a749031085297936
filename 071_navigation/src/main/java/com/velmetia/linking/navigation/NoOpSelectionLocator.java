package com.velmetia.linking.navigation;

import com.velmetia.obf.location.LocationDescriptor;

/**
 * Claims no element, and resolve returns null for any input.
 */
public class NoOpSelectionLocator implements LocationResolver {

	public boolean canHandle(Object element) {
		return false;
	}

	public LocationDescriptor resolve(Object element) {
		return null;
	}
}
