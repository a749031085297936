package com.velmetia.obf.rules;

import com.velmetia.obf.nodes.SetDirective;

import java.util.Iterator;

/**
 * An assignment inferred for a rule, as the result viewer labels it: its set directive and the
 * conditions it holds under. The reverse engine infers none.
 */
public interface AssignmentRule {

	int getConditionCount();

	Iterator<?> getConditions();

	SetDirective getDirective();
}
