/*
 * Vertex of a pattern graph that holds a character matcher, an ordered child list, a final flag
 * and an index. The index stays -1 until code in the package sets it. toString prints the graph
 * depth first and keeps a set of visited nodes so that cycles terminate.
 */
package com.velmetia.obf.automaton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Node {
	private CharMatcher matcher;

	private boolean isFinalFlag = false;

	private int index = -1;

	private final List<Node> children = new ArrayList<Node>(2);

	public Node(final CharMatcher matcher) {
		this.matcher = matcher;
	}

	public List<Node> getChildren() {
		return children;
	}

	public void addChild(final Node node) {
		children.add(node);
	}

	public CharMatcher getMatcher() {
		return matcher;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		final Set<Node> processed = new LinkedHashSet<Node>();
		final StringBuilder buf = new StringBuilder();

		appendTo(processed, buf);

		return buf.toString();
	}

	protected void appendTo(final Set<Node> processed, final StringBuilder buf) {
		buf.append(index);
		buf.append(':');
		buf.append(matcher);

		// A node seen before prints only its index and matcher, so shared or cyclic children are
		// neither repeated nor looped over.
		if (processed.add(this)) {
			buf.append("+[");
			for (final Iterator<Node> it = children.iterator(); it.hasNext();) {
				final Node child = it.next();
				child.appendTo(processed, buf);

				if (it.hasNext())
					buf.append(",");
			}
			buf.append("]");
		}
	}

	void setIndex(final int index) {
		this.index = index;
	}

	public void setFinal(final boolean isFinal) {
		this.isFinalFlag = isFinal;
	}

	public boolean isFinal() {
		return isFinalFlag;
	}
}
