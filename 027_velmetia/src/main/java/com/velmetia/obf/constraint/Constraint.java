package com.velmetia.obf.constraint;

import com.velmetia.expressions.Literal;
import com.velmetia.obf.nodes.ReferenceNode;

/**
 * A constraint of a constraint set, as the result viewer lists it: sorted by its condition's
 * expression.
 */
public interface Constraint {

	Condition getCondition();

	/** The reference the constraint is on, <code>null</code> for none. */
	ReferenceNode getReference();

	/** The condition of a constraint. */
	interface Condition {
		Literal getExpression();
	}
}
