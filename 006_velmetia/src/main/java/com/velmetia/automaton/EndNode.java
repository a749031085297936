package com.velmetia.automaton;

import java.util.Set;

/**
 * The shared final state every automaton ends in. It has no set and no children.
 */
public final class EndNode extends StateNode {

	private static final EndNode instance = new EndNode();

	private EndNode() {
		super(null);
		setOffset(Integer.MIN_VALUE);
		setFinal(true);
	}

	public static StateNode getInstance() {
		return instance;
	}

	@Override
	public void addChild(final StateNode node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return "END";
	}

	@Override
	protected void appendTo(final Set<StateNode> processed, final StringBuilder buf) {
		buf.append("END");
	}
}
