/*
 * Reports a message together with a collection of related data through a given linking facade.
 */
package com.velmetia.obf.adapter;

import com.velmetia.linking.LinkingFacade;

import java.util.Collection;

public interface Reporter {

	public void report(LinkingFacade linkFacade, String message, Collection<?> reportedData);
}
