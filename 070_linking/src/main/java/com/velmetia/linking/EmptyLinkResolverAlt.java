package com.velmetia.linking;

import com.velmetia.obf.link.DiagramLink;

/**
 * Accepts no object and resolves every object to null.
 */
public class EmptyLinkResolverAlt implements LinkResolver {

	public boolean accepts(Object object) {
		return false;
	}

	public DiagramLink resolve(Object object) {
		return null;
	}

}
