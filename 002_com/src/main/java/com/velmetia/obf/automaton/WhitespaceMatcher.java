/*
 * Whitespace matcher that treats whitespace-target states specially; for any other state it adds
 * transitions the way a character set does.
 */
package com.velmetia.obf.automaton;

import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.FragmentSequence;

public class WhitespaceMatcher extends WhitespaceCharSet {

	private static final WhitespaceMatcher instance = new WhitespaceMatcher();

	protected WhitespaceMatcher() {
	}

	public static WhitespaceMatcher getInstance() {
		return instance;
	}

	@Override
	public void applyTo(final StateMachine machine, final State source,
			final TreeNode start, final Node node, final TreeNode end,
			final FragmentSequence<?> transition) {
		// A whitespace-target state gets no new transition. It receives the label that
		// machine.labelFor returns for the start symbol and node index, and then
		// machine.expandSequence runs with this state as the source.
		if (source.isWhitespaceTarget()) {
			source.addLabel(machine.labelFor(start, node.getIndex()));
			machine.expandSequence(node, start, source, start, transition, false,
					true);
		} else
			super.applyTo(machine, source, start, node, end, transition);
	}

}
