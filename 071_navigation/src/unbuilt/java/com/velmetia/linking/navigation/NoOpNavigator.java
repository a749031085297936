/*
 * Accepts only non-null link ends of type UNKNOWN and does nothing when asked to perform them, so
 * such links are handled as a no-op.
 */
package com.velmetia.linking.navigation;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.processing.Handler;

public class NoOpNavigator extends Handler {

	@Override
	protected boolean accepts(LinkEnd descriptor) {
		if (descriptor != null && descriptor.getType() == getCategory()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ElementType getCategory() {
		return ElementType.UNKNOWN;
	}

	@Override
	protected void perform(LinkEnd descriptor) {
	}
}
