package com.velmetia.obf.constraint;

import com.velmetia.obf.nodes.ArgumentNode;

/**
 * A list of constraint chains, as the result viewer lists it.
 */
public interface ConstraintList {

	int getChainCount();

	ConstraintChain getChain(int index);

	int indexOf(ConstraintChain chain);

	/** The constraint the chains are listed for. */
	Constraint getConstraint();

	/** The argument the list ranges over, <code>null</code> for none. */
	ArgumentNode getArgument();
}
