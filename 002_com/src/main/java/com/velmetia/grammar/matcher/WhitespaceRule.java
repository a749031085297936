/*
 * Supplies a shared, stateless rule that matches nothing or a run of characters other than
 * newline, stopping before the line end. Its check depends on the whitespace mode from the plugin
 * configuration.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.NonNewlineCharSet;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.StatelessComponent;

/**
 * Matches an optional run of characters up to the end of the line.
 */
public final class WhitespaceRule extends StatelessComponent implements Exhaustible {
	private static final long serialVersionUID = 1L;
	public static final Component instance = new WhitespaceRule();

	private final int mode;

	/**
	 * The static instance runs this at class initialization, so the plugin's configuration must be
	 * reachable by then, and later mode changes are not seen.
	 */
	private WhitespaceRule() {
		mode = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode();
	}

	@Override
	protected Node buildAutomaton() {
		Node n2;
		Node runner;
		Node endNode;
		Node wsZeroNode;

		wsZeroNode = new Node(null);

		endNode = EndNode.getInstance();
		wsZeroNode.addChild(endNode);

		NonNewlineCharSet nwsChars = NonNewlineCharSet.getInstance();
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
		// Only '\n' stops the run; '\r' passes, returning 1 in mode 1 and 0 otherwise.
		if (ch == '\n') {
			return -1;
		} else if (mode == 1 && ch <= ' ') {
			return 1;
		}
		return 0;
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
