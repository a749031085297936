/*
 * Supplies a shared, stateless rule that matches one or more characters accepted as Java
 * identifier parts, by looping on a single char-set node before the end node.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.JavaIdentifierCharSet;
import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.StatelessComponent;
import com.velmetia.grammar.component.Bounded;

/**
 * Matches a run of Java identifier characters.
 */
public final class IdentifierRule extends StatelessComponent implements Exhaustible, Bounded {
	private static final long serialVersionUID = 1L;
	public static final Component instance = new IdentifierRule();

	private IdentifierRule() {}

	@Override
	protected Node buildAutomaton() {
		Node root;
		Node runner;
		Node endNode;

		root = new Node(JavaIdentifierCharSet.getInstance());
		runner = root;
		runner.addChild(runner);

		endNode = EndNode.getInstance();
		runner.addChild(endNode);

		return root;
	}

	@Override
	public int advance(char[] data, int matchIndex, char ch) {
		// Character.isJavaIdentifierPart also accepts digits and identifier-ignorable control
		// characters, so a run may start with a digit, as in 9lives.
		return isIdentifierChar(ch) ? 0 : -1;
	}

	public static boolean isIdentifierChar(char ch) {
		return Character.isJavaIdentifierPart(ch);
	}

	@Override
	public int minLength() {
		// At least one character is needed, since the root node consumes one before the end is
		// reached.
		return 1;
	}

	@Override
	public boolean isNullable() {
		return true;
	}
}
