/*
 * Accepts non-null links of type UNKNOWN and does nothing with them, so such links are handled
 * without any navigation.
 */
package com.velmetia.linking;

import com.velmetia.obf.processing.Handler;

public class PassiveLinkHandler extends Handler {

	@Override
	protected boolean accepts(LinkEnd link) {
		if (link == null || link.getType() != getCategory()) {
			return false;
		}
		return true;
	}

	public ElementType getCategory() {
		return ElementType.UNKNOWN;
	}

	@Override
	protected void perform(LinkEnd link) {}
	
}
