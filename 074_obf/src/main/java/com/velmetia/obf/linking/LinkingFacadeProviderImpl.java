/*
 * Hands out a new LinkingFacadeImpl on each call, and each one loads the extension contributions
 * again.
 */
package com.velmetia.obf.linking;

import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingFacadeFactory;

public class LinkingFacadeProviderImpl extends LinkingFacadeFactory {

	// factory method
	@Override
	public LinkingFacade createFacade() {
		return new LinkingFacadeImpl();
	}

}
