package com.velmetia.obf.adapter;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;

/**
 * Dispatches links of the category the dispatcher is responsible for.
 */
public abstract class Dispatcher {

	/**
	 * Determines whether a dispatcher processes a specific link or not.
	 * Implementors should typically compare the link's category with a static category.
	 * 
	 * @param link the {@link LinkEnd} to be checked
	 * @return whether the receiver wants to process the link
	 */
	protected abstract boolean accepts(LinkEnd link);
	
	/**
	 * Processes the link.
	 * Implementors should typically use the link's "location" data for processing.
	 *
	 * @param link the {@link LinkEnd} to be processed
	 */
	protected abstract void process(LinkEnd link);
	
	/**
	 * @return a category for which the dispatcher will be used
	 */
	public abstract ElementType getCategory();
	
	/**
	 * Dispatches the link.
	 *
	 * @param link a {@link LinkEnd} to be processed
	 */
	public final void dispatch(LinkEnd link) {
		// Links that accepts rejects are dropped without any notice. dispatch is final, so
		// subclasses cannot skip the accepts check before process runs.
		if (accepts(link)) {
			process(link);
		}
	}	
}
