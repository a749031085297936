/*
 * Parse step for a whitespace text element. execute creates a LiteralElement for it, links it
 * after the current match, adds it to the parse state and makes it the new current match. In the
 * empty form the node has length 0. Otherwise it covers the whitespace skipped at the input
 * position, and the input is shortened by that amount.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.matcher3.TextMatcher;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;

public class WhitespaceRule implements Fragment {

	private static final long serialVersionUID = 1L;

	private final TextNode element;
	private final boolean empty;

	public WhitespaceRule(TextNode element, boolean empty) {
		this.element = element;
		this.empty = empty;
	}

	@Override
	public void execute(ParseContext context, WalkContext template) throws MatchException {
		LiteralElement node = new LiteralElement();
		node.setSymbol(getElement());

		Element2 next = context.getCurrentMatch();
		// The default position is where the current match ends; position 5 with length 3 gives 8.
		// Without a current match, the state's depth is used instead.
		if (next != null) {
			int endIdx = next.getPosition() + next.length2();
			node.setPosition(endIdx);
		} else {
			node.setPosition(context.getState().getDepth());
		}
		node.setNext(next);

		if (empty) {
			node.setLength(0);

		} else {
			// Whitespace is skipped over the template source chars from the input position, and
			// the node spans exactly that run. The input start then moves past the run and its
			// length drops by the same count. For example, input at 8 with length 10 and three
			// blanks becomes position 11 with length 7.
			LiteralElement input = context.getInput();
			char[] chars = template.getSource().getChars();
			int lo = input.getPosition();
			int p = TextMatcher.skipWhitespace(chars, lo, chars.length);
			int len = p - lo;
			node.setLength(len);
			// Replaces the position set above, so a non-empty node always starts at the input
			// position.
			node.setPosition(lo);

			input.setPosition(p);
			input.setLength(input.length2() - len);
		}

		context.getState().add(node);
		context.setCurrentMatch(node);
	}

	public TextNode getElement() {
		return element;
	}

	public boolean isEmpty() {
		return empty;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Whitespace Text '");
		builder.append(TemplateUtil.escapeControlChars(getElement().getLiteral()));
		builder.append("'");
		if (empty) {
			builder.append("(empty)");
		} else {
			builder.append("(non-empty)");
		}
		return builder.toString();
	}

	@Override
	public TreeNode getDefinition() {
		return getElement();
	}
}
