/*
 * Matches one or more non-null characters, and newState gives each match its own
 * ContextualMatcher, so each match holds its own block set matcher from the target language. That
 * matcher decides most characters, but while it is enabled a few punctuation characters are
 * handled directly. The whitespace mode is read from the plugin configuration once, in the
 * constructor.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.NonNullCharSet;
import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.StatefulOnlyComponent;

/**
 * Matches a run of characters whose boundaries are decided by the target
 * language's block set.
 */
public class ContextualLexer extends StatefulOnlyComponent {
	private static final long serialVersionUID = 1L;

	class ContextualMatcher extends DelegatingMatcher {
		private final BlockSet.BlockSetMatcher delegate2;

		ContextualMatcher() {
			super(ContextualLexer.this);

			delegate2 = config.getTargetLanguage().getAllBlockSet().createMatcher(false, true);
		}

		/**
		 * Here ch is the index into data and chIgnore is the character itself. For example, '=' at
		 * index 3 returns 0 when data[2] is '=', 1 when data[4] is '=', and -1 otherwise.
		 */
		@Override
		public int advance(char[] data, int ch, char chIgnore) {
			char ch2;

			if (delegate2.isEnabled()) {
				switch (chIgnore) {
					case '=':
						if (ch > 0 && data[ch - 1] == '=') {
							return 0;
						} else if (ch + 1 < data.length && data[ch + 1] == '=') {
							return 1;
						}
						return -1;
					case '+':
					case '.':
						return 1;
					case ',':
					case '}':
					case '@':
						return -1;
					case '{':
						// an opening brace only continues the match right after a closing bracket
						for (int j = ch - 1; j >= 0; j--) {
							ch2 = data[j];
							if (ch2 == ']') {
								return delegate2.classify(chIgnore, data, ch);
							} else if (!Character.isWhitespace(ch2)) {
								return -1;
							}
						}
						return -1;
					default:
				}
			}
			int status = delegate2.classify(chIgnore, data, ch);
			// Mode 1 turns a 0 for a blank character into 1.
			if (mode == 1 && status == 0 && chIgnore <= ' ') {
				return 1;
			}
			return status;
		}
	}

	private final Template config;
	private final int mode;

	public ContextualLexer(Template config) {
		this.config = config;
		mode = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode();
	}

	@Override
	public Component newState() {
		return new ContextualMatcher();
	}

	@Override
	protected Node buildAutomaton() {
		Node root;
		Node endNode;

		root = new Node(NonNullCharSet.getInstance());
		root.addChild(root);

		endNode = EndNode.getInstance();
		root.addChild(endNode);
		return root;
	}

	@Override
	public int minLength() {
		return 1;
	}

	@Override
	public boolean isNullable() {
		return true;
	}
}
