package com.velmetia.obf.processing;

import com.velmetia.linking.LinkingFacade;
import java.util.Collection;

/**
 * Reports a collection of affected links for a path.
 */
public interface Reporter {

	/**
	 * affectedLinks is loosely typed, so implementations decide how to read its elements.
	 */
	void report(LinkingFacade fascade, String path, Collection<?> affectedLinks);
}
