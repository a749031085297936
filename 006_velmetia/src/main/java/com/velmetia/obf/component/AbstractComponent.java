/*
 * Builds a component's automaton once, on the first getAutomaton call, through the subclass's
 * createAutomaton, and returns that same node on every later call.
 */
package com.velmetia.obf.component;

import com.velmetia.automaton.StateNode;

import java.io.Serializable;

public abstract class AbstractComponent implements Component2, Serializable {
	private static final long serialVersionUID = 1L;
	private StateNode cachedAutomaton;

	@Override
	public final StateNode getAutomaton() {
		// If createAutomaton throws, nothing is cached and the next call tries again.
		if (cachedAutomaton == null) {
			cachedAutomaton = createAutomaton();
		}
		return cachedAutomaton;
	}

	protected abstract StateNode createAutomaton();
}
