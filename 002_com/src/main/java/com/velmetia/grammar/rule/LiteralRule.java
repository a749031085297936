/*
 * Turns a text node's token chain into a char automaton, built once in getGrammar and cached.
 * Plain tokens become a chain of single-char nodes. Pattern tokens become self-looping whitespace
 * nodes: either required steps in the chain, or optional side branches that rejoin at the next
 * char or at the end. The whitespace char set depends on whether the definition has a literal and
 * whether its language supports inlining.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.LegacyWhitespaceCharSet;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.SingleCharMatcher;
import com.velmetia.obf.automaton.WhitespaceCharSet;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.fragment.Fragment;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.successor.SuccessorCollector;
import com.velmetia.obf.token.CharArrayToken;
import com.velmetia.obf.token.PatternToken;
import com.velmetia.obf.token.Token;

import java.util.List;

public final class LiteralRule extends FragmentSequence<TextNode> {

	private static final long serialVersionUID = 1L;

	private final boolean caseless;

	private Node automaton;

	@Deprecated
	public LiteralRule(TextNode elem) {
		this(elem, null, null);
	}

	@Deprecated
	public LiteralRule(TextNode elem, int tail) {
		this(elem, null, null);
		// Sets the delimiter after construction; the components and decorators are passed on as
		// null.
		setDelimiter(tail);
	}

	public LiteralRule(TextNode elem, List<Fragment<?>> components, List<MacroInvocation> decorators) {
		this(elem, components, decorators, false);
	}

	public LiteralRule(TextNode elem, List<Fragment<?>> components, List<MacroInvocation> decorators, boolean caseless) {
		super(elem, components, decorators);
		this.caseless = caseless;
	}

	@Override
	public Node getGrammar() {
		if (automaton == null) {
			Token token = getDefinition().getStartLocation();
			// result is not used
			WhitespaceCharSet.getInstance();

			WhitespaceCharSet ws;
			// The legacy char set is used only when the definition has a literal and its language
			// supports inlining.
			if (getDefinition().getLiteral() == null || !getDefinition().findLanguage().supportsInlining()) {
				ws = WhitespaceCharSet.getInstance();
			} else {
				ws = LegacyWhitespaceCharSet.getInstance();
			}

			automaton = new Node(null);
			Node current = automaton;
			// Pending optional whitespace node, waiting to be linked to the next char node or to
			// the end.
			Node whitespace = null;
			while (token != null) {
				// Any token that is not a PatternToken is cast to CharArrayToken; each of its
				// chars appends one node to the chain and becomes the new current node.
				if (!(token instanceof PatternToken)) { 
					for (char c : ((CharArrayToken) token).getChars()) {
						Node next = new Node(SingleCharMatcher.of(c));
						current.addChild(next);
						current = next;
						if (whitespace != null) {
							// the preceding optional whitespace may also lead to this char
							whitespace.addChild(next);
							whitespace = null;
						}
					}

				} else if (((PatternToken) token).isAnyWhitespaces()) {
					// Optional whitespace hangs off the current node without advancing it. For
					// example, the tokens "a", any-whitespace, "b" give the edge a->b plus the
					// path a->ws(loop)->b.
					Node next = new Node(ws);
					current.addChild(next);
					next.addChild(next);
					whitespace = next;

				} else {
					// Required whitespace becomes a step of the chain: a self-looping node that
					// current moves onto, so every path passes through it.
					Node next = new Node(ws);
					next.addChild(next);
					current.addChild(next);
					current = next;
				}
				token = token.getNext();
			}
			// Optional whitespace after the last char may lead directly to the end.
			if (whitespace != null) {
				whitespace.addChild(EndNode.getInstance());
			}
			current.addChild(EndNode.getInstance());
		}
		return automaton;
	}

	public boolean isCaseless() {
		return caseless;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("'");
		// The shared empty successor node prints as <eof> instead of its literal.
		if (getDefinition() == SuccessorCollector.emptyNode) {
			builder.append("<eof>");
		} else {
			builder.append(TemplateUtil.escapeControlChars(getDefinition().getLiteral()));
		}
		builder.append("'");
		String infix = super.toString();
		// The parent's text is appended after " - " only when it is non-empty.
		if (infix.length() > 0) {
			builder.append(" - ");
			builder.append(infix);
		}
		return builder.toString();
	}
}
