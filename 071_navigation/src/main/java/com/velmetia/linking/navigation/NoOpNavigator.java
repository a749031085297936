package com.velmetia.linking.navigation;

import com.velmetia.obf.location.LocationDescriptor;
import com.velmetia.obf.location.LocationKind;

public class NoOpNavigator extends AbstractNavigator {

	@Override
	protected boolean accepts(LocationDescriptor descriptor) {
		if (descriptor != null && descriptor.getKind() == getKind()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public LocationKind getKind() {
		return LocationKind.NONE;
	}

	/**
	 * Does nothing, so descriptors of kind NONE are accepted and then silently dropped.
	 */
	@Override
	protected void open(LocationDescriptor descriptor) {
	}
}
