/*
 * Base for per-match state objects. It forwards nullability, automaton, minimum length and
 * newState to the component that created it, so subclasses only implement advance. Calling
 * newState on a state therefore yields another fresh state from that component.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Component;

/**
 * Delegates everything but advancement to another instance.
 */
public abstract class DelegatingMatcher implements Component {

	private final Component delegate;

	public DelegatingMatcher(Component delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean isNullable() {
		return delegate.isNullable();
	}

	@Override
	public Node getAutomaton() {
		return delegate.getAutomaton();
	}

	@Override
	public int minLength() {
		return delegate.minLength();
	}

	@Override
	public Component newState() {
		return delegate.newState();
	}

}
