package com.velmetia.automaton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A state of the automaton a matcher describes: the characters it accepts and the states that
 * may follow. The offset is the state's position once the automaton is numbered, -1 before.
 */
public class StateNode {

	private final CharSet matcher;
	private boolean finalState;
	private int offset = -1;
	private final List<StateNode> children = new ArrayList<StateNode>(2);

	public StateNode(final CharSet matcher) {
		this.matcher = matcher;
	}

	public List<StateNode> getChildren() {
		return children;
	}

	public void addChild(final StateNode node) {
		children.add(node);
	}

	public CharSet getMatcher() {
		return matcher;
	}

	public int getOffset() {
		return offset;
	}

	void setOffset(final int offset) {
		this.offset = offset;
	}

	public void setFinal(final boolean isFinal) {
		this.finalState = isFinal;
	}

	public boolean isFinal() {
		return finalState;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		appendTo(new LinkedHashSet<StateNode>(), buf);
		return buf.toString();
	}

	/**
	 * A state already printed is shown by offset and set only, so loops print once.
	 */
	protected void appendTo(final Set<StateNode> processed, final StringBuilder buf) {
		buf.append(offset).append(':').append(matcher);
		if (processed.add(this)) {
			buf.append("+[");
			for (final Iterator<StateNode> it = children.iterator(); it.hasNext();) {
				it.next().appendTo(processed, buf);
				if (it.hasNext()) {
					buf.append(',');
				}
			}
			buf.append(']');
		}
	}
}
