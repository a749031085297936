package com.velmetia.linking;

import com.velmetia.obf.link.DiagramLink;
import com.velmetia.obf.link.LinkType;

/**
 * Claims PASSIVE links; opening one has no effect.
 */
public class PassiveLinkHandler extends LinkHandler {

	@Override
	protected boolean isHandled(DiagramLink link) {
		if (link == null || link.getLinkType() != getLinkType()) {
			return false;
		}
		return true;
	}

	public LinkType getLinkType() {
		return LinkType.PASSIVE;
	}

	@Override
	protected void openLink(DiagramLink link) {}
	
}
