package com.velmetia.obf.nodes;

/**
 * A set directive of a template, as the result viewer labels an assignment rule: the reference it
 * sets and the argument of the value it sets it to.
 */
public interface SetDirective {

	ReferenceNode getTarget();

	Value getValue();

	/** The value of a set directive. */
	interface Value {
		ArgumentNode getArgument();
	}
}
