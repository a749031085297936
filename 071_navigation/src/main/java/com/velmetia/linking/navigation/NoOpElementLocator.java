package com.velmetia.linking.navigation;

import com.velmetia.obf.location.LocationDescriptor;

public class NoOpElementLocator implements LocationResolver {

	/**
	 * Claims no element, and resolve returns null for any input.
	 */
	public boolean canHandle(Object element) {
		return false;
	}

	public LocationDescriptor resolve(Object o) {
		return null;
	}

}
