/*
 * Adapter2 whose matches is always false, so it never yields a link; adapt returns null.
 */
package com.velmetia.linking;

import com.velmetia.obf.processing.Adapter2;

public class EmptyLinkResolver implements Adapter2 {

	public boolean matches(Object object) {
		return false;
	}

	public LinkEnd adapt(Object object) {
		return null;
	}

}
