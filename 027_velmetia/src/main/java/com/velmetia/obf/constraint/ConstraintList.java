package com.velmetia.obf.constraint;

/**
 * A list of constraint chains, as the result viewer lists it.
 */
public interface ConstraintList {

	int getChainCount();

	ConstraintChain getChain(int index);

	int indexOf(ConstraintChain chain);
}
