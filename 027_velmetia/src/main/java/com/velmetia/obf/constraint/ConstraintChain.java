package com.velmetia.obf.constraint;

import java.util.Iterator;

/**
 * A chain of constraint sets, as the result viewer lists it.
 */
public interface ConstraintChain {

	int getLinkCount();

	Iterator<ConstraintSet> linkIterator();
}
