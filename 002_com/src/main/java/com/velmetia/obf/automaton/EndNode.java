/*
 * Single shared sentinel node with no matcher and index Integer.MIN_VALUE; it refuses children and
 * prints as END.
 */
package com.velmetia.obf.automaton;

import java.util.Set;

/**
 * sentinel node marking the end
 */
public final class EndNode extends Node {
	private static final EndNode instance = new EndNode();

	protected EndNode() {
		super(null);
		setIndex(Integer.MIN_VALUE);
	}

	public static Node getInstance() {
		return instance;
	}

	@Override
	public void addChild(final Node node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return "END";
	}

	/**
	 * Prints END without adding itself to processed, since it has no children to walk.
	 */
	@Override
	protected void appendTo(final Set<Node> processed, final StringBuilder buf) {
		buf.append("END");
	}
}
