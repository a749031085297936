/*
 * Contract for grammar components: they advance one char at a time, report their minimum length
 * and nullability, expose an automaton and create per-match state objects.
 */
package com.velmetia.grammar.component;

import com.velmetia.obf.automaton.Node;

public interface Component {

	static final int STEP_ONE = 1;
	static final int STEP_NONE = 0;
	static final int STEP_FAILED = -1;

	public int advance(char[] chars, int offset, char c);

	public int minLength();

	public boolean isNullable();

	public Node getAutomaton();

	public Component newState();
}
