/*
 * Supplies a shared, stateless rule that matches nothing or exactly one whitespace character. The
 * root, whose char set is null, leads either straight to the end or to a single whitespace node
 * that has no loop.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.LegacyWhitespaceCharSet;
import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.StatelessComponent;
import com.velmetia.grammar.component.Bounded;

/**
 * Matches an optional single whitespace character.
 */
public final class NewlineRule extends StatelessComponent implements Exhaustible, Bounded {
	private static final long serialVersionUID = 1L;
	public static final Component instance = new NewlineRule();

	private NewlineRule() {}

	@Override
	protected Node buildAutomaton() {
		Node n1;
		Node endNode;
		Node wsZeroNode;

		wsZeroNode = new Node(null);

		endNode = EndNode.getInstance();
		wsZeroNode.addChild(endNode);

		LegacyWhitespaceCharSet wsChars = LegacyWhitespaceCharSet.getInstance();
		n1 = new Node(wsChars);
		wsZeroNode.addChild(n1);

		endNode = EndNode.getInstance();
		n1.addChild(endNode);

		return wsZeroNode;
	}

	@Override
	public int advance(char[] data, int matchIndex, char ch) {
		// Every character at or below a space passes, including '\0' and other control characters,
		// not just newlines; for example, 'a' returns -1 and '\t' returns 0.
		return ch <= ' ' ? 0 : -1;
	}

	@Override
	public int minLength() {
		return 0;
	}

	@Override
	public boolean isNullable() {
		return true;
	}
}
