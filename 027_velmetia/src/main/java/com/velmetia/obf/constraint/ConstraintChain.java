package com.velmetia.obf.constraint;

import java.util.Iterator;

/**
 * A chain of constraint sets, as the result viewer lists it.
 */
public interface ConstraintChain {

	int getLinkCount();

	Iterator<ConstraintSet> linkIterator();

	/** Whether the chain has content, <code>null</code> where that is not known. */
	Boolean hasContent();
}
