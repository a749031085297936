package com.velmetia.obf.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Preparable;
import com.velmetia.obf.rules.ConditionOutcome;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LexicalMatchersTest {

	/**
	 * Steps a fresh state of the matcher over the text as the parser does: 0 means the text so far
	 * is accepted, a positive value that more is needed, -1 that it can never match.
	 */
	private static int feed(Component2 matcher, String text) {
		char[] chars = text.toCharArray();
		Component2 state = matcher.createStateful();
		if (state instanceof Preparable) {
			((Preparable) state).prepare(0, chars);
		}
		int result = state.getLength();
		for (int i = 0; i < chars.length && result != Component2.NONE; i++) {
			result = state.match(chars, i, chars[i]);
		}
		return result;
	}

	@Test
	void wordListAcceptsItsWordsAndRejectsOtherNames() {
		StringSetMatcher visibilities = new StringSetMatcher(Arrays.asList("public".toCharArray(), "private".toCharArray()));

		assertEquals(Component2.ZERO, feed(visibilities, "private"));
		assertEquals(Component2.ONE, feed(visibilities, "pub"));
		assertEquals(Component2.NONE, feed(visibilities, "protected"));

		assertEquals(ConditionOutcome.UNDECIDED, visibilities.lookahead("public".toCharArray(), true));
		assertEquals(ConditionOutcome.FALSE, visibilities.lookahead("packag".toCharArray(), true));
		assertEquals(ConditionOutcome.TRUE, visibilities.lookahead("packag".toCharArray(), false));
	}

	@Test
	void signedIntegerTakesOneLeadingSignOnly() {
		assertEquals(Component2.ZERO, feed(SignedIntegerMatcher.INSTANCE, "-42"));
		assertEquals(Component2.ONE, feed(SignedIntegerMatcher.INSTANCE, "+"));
		assertEquals(Component2.NONE, feed(SignedIntegerMatcher.INSTANCE, "4-2"));
		assertEquals(Component2.NONE, feed(SignedIntegerMatcher.INSTANCE, "--4"));
	}

	@Test
	void arrayTypeTakesNoSecondOpeningBracket() {
		assertEquals(Component2.ZERO, feed(ArrayTypeMatcher.INSTANCE, "int[]"));
		assertEquals(Component2.NONE, feed(ArrayTypeMatcher.INSTANCE, "int[["));
	}

	@Test
	void lineCommentStartsOnlyWithTwoAdjacentSlashes() {
		assertEquals(Component2.ZERO, feed(LineCommentMatcher.INSTANCE, "//"));
		assertEquals(Component2.NONE, feed(LineCommentMatcher.INSTANCE, "a//"));
		assertEquals(Component2.NONE, feed(LineCommentMatcher.INSTANCE, "/x/"));
	}
}
