/*
 * Lazily builds a component's automaton on the first request and keeps it for later calls;
 * subclasses supply the construction in buildAutomaton.
 */
package com.velmetia.grammar.component;

import com.velmetia.obf.automaton.Node;

import java.io.Serializable;

public abstract class CachedComponent implements Component, Serializable {

	private static final long serialVersionUID = 1L;

	private Node automaton;

	@Override
	public final Node getAutomaton() {
		if (automaton == null) {
			automaton = buildAutomaton();
		}
		return automaton;
	}

	protected abstract Node buildAutomaton();

}
