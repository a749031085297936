/*
 * Supplies a shared, stateless rule whose automaton accepts either nothing or a run of one or more
 * printable characters. Its per-character check rejects anything at or below a space.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.PrintableCharSet;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.StatelessComponent;

/**
 * Matches an optional run of non-blank characters.
 */
public final class BlankStopRule extends StatelessComponent implements Exhaustible {
	private static final long serialVersionUID = 1L;
	public static final Component instance = new BlankStopRule();

	private BlankStopRule() {}

	@Override
	protected Node buildAutomaton() {
		Node n2;
		Node runner;
		Node endNode;
		Node wsZeroNode;

		// The root has a null char set and leads both straight to the end, which gives the empty
		// match, and to the looping printable node.
		wsZeroNode = new Node(null);

		endNode = EndNode.getInstance();
		wsZeroNode.addChild(endNode);

		PrintableCharSet nwsChars = PrintableCharSet.getInstance();
		n2 = new Node(nwsChars);
		wsZeroNode.addChild(n2);

		runner = n2;
		runner.addChild(runner);

		endNode = EndNode.getInstance();
		runner.addChild(endNode);

		return wsZeroNode;
	}

	@Override
	public final int advance(char[] data, int matchIndex, char ch) {
		// Covers space and all control characters, including tab and newline.
		if (ch <= ' ') {
			return -1;
		}
		return 0;
	}

	@Override
	public final int minLength() {
		return 0;
	}

	@Override
	public boolean isNullable() {
		return false;
	}
}
