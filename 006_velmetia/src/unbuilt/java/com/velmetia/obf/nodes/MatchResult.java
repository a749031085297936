/*
 * Holds the outcome of matching a LiteralNode: the end position, one or more lengths, the grammar
 * symbol, and a token that can be attached after construction.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.util.GraphPrinter;

public class MatchResult {
	private final int[] lengths;
	private final int endPosition;
	private LiteralElement token;
	private final Node symbol;
	private final LiteralNode node;

	public MatchResult(int startPosition, int endPosition, LiteralNode node,
			Node symbol) {
		// Wraps the span as a single length; for example, start 4 and end 9 give lengths {5}.
		this(endPosition, new int[] { endPosition - startPosition }, node,
				symbol);
	}

	public MatchResult(int endPosition, int[] lengths, LiteralNode node,
			Node symbol) {
		this.endPosition = endPosition;
		// The array is stored as passed, and getLengths returns it as is.
		this.lengths = lengths;
		this.node = node;
		this.symbol = symbol;
	}

	public void setToken(LiteralElement token) {
		this.token = token;
	}

	public int[] getLengths() {
		return lengths;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public LiteralElement getToken() {
		return token;
	}

	public Node getSymbol() {
		return symbol;
	}

	public LiteralNode getNode() {
		return node;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (int l : lengths) {
			result.append("[");
			result.append(l);
			result.append("]");
		}
		// Token details are printed only after setToken has been given a non-null token.
		if (token != null) {
			result.append("[@");
			result.append(token.getPosition());
			result.append(": '");
			result.append(GraphPrinter.escape(token.getRule().getLiteral()));
			result.append("'");
			result.append("]");
		}
		return result.toString();
	}
}
