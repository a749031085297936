package com.velmetia.obf.constraint;

import com.velmetia.expressions.Literal;

/**
 * A constraint of a constraint set, as the result viewer lists it: sorted by its condition's
 * expression.
 */
public interface Constraint {

	Condition getCondition();

	/** The condition of a constraint. */
	interface Condition {
		Literal getExpression();
	}
}
