/*
 * Base for components that cannot match through their own instance. advance and reset always throw
 * UnsupportedOperationException, so matching has to go through the state object returned by
 * newState.
 */
package com.velmetia.grammar.component;

public abstract class StatefulOnlyComponent extends CachedComponent {

	private static final long serialVersionUID = 1L;

	@Override
	public int advance(char[] source, int startIndex, char c) {
		throw new UnsupportedOperationException("Cannot invoke this operation on this class, invoke it on the StatefulComponent!");
	}

	public void reset(int startIndex, char[] input) {
		throw new UnsupportedOperationException("Cannot invoke this operation on this class, invoke it on the StatefulComponent!");
	}
}
