/*
 * Stateless singleton matcher. advance always returns STEP_NONE, the component is nullable with
 * minimum length 0, and its automaton allows both an empty path and a run of non-null chars.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.NonNullCharSet;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.StatelessComponent;

/**
 * Always succeeds.
 */
public final class EmptyMatcher extends StatelessComponent {

	private static final long serialVersionUID = 1L;

	public static final Component INSTANCE = new EmptyMatcher();

	private EmptyMatcher() {
		// do nothing
	}

	@Override
	protected Node buildAutomaton() {
		// The start node links straight to the end node, which gives the empty path. It also links
		// to a self-looping non-null char node that can move to the end node after any char.
		Node start = new Node(null);
		start.addChild(EndNode.getInstance());

		Node loop = new Node(NonNullCharSet.getInstance());
		start.addChild(loop);
		loop.addChild(loop);
		loop.addChild(EndNode.getInstance());

		return start;
	}

	@Override
	public final int advance(char[] input, int offset, char c) {
		return STEP_NONE;
	}

	@Override
	public final int minLength() {
		return 0;
	}

	@Override
	public boolean isNullable() {
		return true;
	}

}
