/*
 * Matches whitespace using a classifier built from the template's target language comment block
 * set. The whitespace mode is read from the plugin configuration once, in the constructor. In mode
 * 1, any char at or below space that the classifier scores 0 counts as one step. The automaton is
 * a self-looping non-null char node linked to the end node.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.NonNullCharSet;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.StatefulOnlyComponent;
import com.velmetia.obf.blocks.BlockSet.BlockSetMatcher;
import com.velmetia.obf.ast.Template;

/**
 * Matches whitespace as classified by the target language's lexer.
 */
public final class WhitespaceMatcher extends StatefulOnlyComponent {

	private static final long serialVersionUID = 1L;

	class WhitespaceState extends DelegatingMatcher {

		private final BlockSetMatcher classifier;

		WhitespaceState() {
			super(WhitespaceMatcher.this);
			this.classifier = grammarSource.getTargetLanguage().getCommentBlockSet().createMatcher(false, true);
		}

		public final int advance(char[] input, int offset, char c) {
			int j = classifier.classify(c, input, offset);
			// In other modes, or when the classifier returns nonzero, its result is returned as
			// is. For example, a tab in mode 1 with classification 0 yields 1.
			if (mode == 1 && j == 0 && c <= ' ') {
				return 1;
			} else {
				return j;
			}
		}
	}

	private final int mode;
	private final Template grammarSource;

	public WhitespaceMatcher(Template source) {
		this.grammarSource = source;
		// Read once per instance, so later configuration changes do not affect an existing
		// matcher.
		this.mode = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode();
	}

	@Override
	protected Node buildAutomaton() {
		Node loop = new Node(NonNullCharSet.getInstance());
		loop.addChild(loop);
		loop.addChild(EndNode.getInstance());
		return loop;
	}

	@Override
	public Component newState() {
		return new WhitespaceState();
	}

	@Override
	public final int minLength() {
		return 0;
	}

	@Override
	public boolean isNullable() {
		// Reports non-nullable even though the minimum length is 0.
		return false;
	}
}
