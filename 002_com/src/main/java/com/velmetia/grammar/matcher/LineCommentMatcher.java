/*
 * Matches a line comment body up to a newline. Each LineCommentState builds a classifier from the
 * template's target language comment block set. In advance, a nonzero classification wins;
 * otherwise chars are consumed until '\n', after which every call fails. The component has no
 * automaton and reports a minimum length of 1.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Bounded;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.StatefulOnlyComponent;
import com.velmetia.obf.blocks.BlockSet.BlockSetMatcher;
import com.velmetia.obf.ast.Template;

public final class LineCommentMatcher extends StatefulOnlyComponent implements Exhaustible, Bounded {

	private static final long serialVersionUID = 1L;

	class LineCommentState extends DelegatingMatcher implements Exhaustible {

		private final BlockSetMatcher classifier;
		private boolean sawNewline = false;

		LineCommentState() {
			super(LineCommentMatcher.this);
			this.classifier = source.getTargetLanguage().getCommentBlockSet().createMatcher(false, true);
		}

		@Override
		public int advance(char[] input, int offset, char c) {
			if (sawNewline) {
				return STEP_FAILED;
			}
			int j = classifier.classify(c, input, offset);
			// A nonzero classifier result is returned unchanged, so it takes priority over the
			// newline check.
			if (j != 0) {
				return j;
			}
			// The newline itself returns STEP_NONE; only the next call fails.
			if (c == '\n') {
				sawNewline = true;
				return STEP_NONE;
			}
			return STEP_ONE;
		}

	}

	private final Template source;

	public LineCommentMatcher(Template source) {
		this.source = source;
	}

	@Override
	protected Node buildAutomaton() {
		// Because this throws, getAutomaton on this component or any of its states throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public final int minLength() {
		return 1;
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public Component newState() {
		return new LineCommentState();
	}

}
