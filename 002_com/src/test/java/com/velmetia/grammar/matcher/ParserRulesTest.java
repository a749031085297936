package com.velmetia.grammar.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velmetia.codegen.reverse.frontend.parser.conventions.FullyQualifiedNameConvention;
import com.velmetia.conventions.rules.CaseConversionRule.CaseMode;
import com.velmetia.grammar.component.CharElement;
import com.velmetia.grammar.component.Component;
import com.velmetia.language.PatternSplitter;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.blocks.BlockSet.BlockDefinition;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The lexical rules that the parser's conventions put into the inverted templates: each reads the
 * code one character at a time, answering 0 where the text may end, 1 where it needs more and -1
 * where it fails.
 */
class ParserRulesTest {

	private static final int COMPLETE = 0;
	private static final int INCOMPLETE = 1;
	private static final int FAILED = -1;

	private static int read(Component rule, String text) {
		Component state = rule.newState();
		char[] chars = text.toCharArray();
		int last = FAILED;
		for (int i = 0; i < chars.length; i++) {
			last = state.advance(chars, i, chars[i]);
			if (last < 0) {
				return FAILED;
			}
		}
		return last;
	}

	private static FullyQualifiedNameConvention qualifiedNames(boolean whitespace) {
		FullyQualifiedNameConvention convention = new FullyQualifiedNameConvention();
		convention.setPattern("[A-Za-z0-9_$]");
		convention.setSeparator('.');
		convention.setEnabled(whitespace);
		convention.configure();
		return convention;
	}

	@Test
	void qualifiedNamesTakeSingleSeparatorsBetweenIdentifierParts() {
		Component rule = new QualifiedNameMatcher(qualifiedNames(false));
		assertEquals(COMPLETE, read(rule, "java.util.List"));
		assertEquals(INCOMPLETE, read(rule, "java.util."));
		assertEquals(FAILED, read(rule, "java..util"));
		assertEquals(FAILED, read(rule, ".java"));
		assertEquals(FAILED, read(rule, "java. util"));
		assertEquals(FAILED, read(rule, "java-util"));

		Component spaced = new QualifiedNameMatcher(qualifiedNames(true));
		assertEquals(COMPLETE, read(spaced, "java. util"));
		assertEquals(FAILED, read(spaced, " java"));
	}

	@Test
	void aSeparatorThatCanBePartOfAnIdentifierIsRefused() {
		FullyQualifiedNameConvention convention = new FullyQualifiedNameConvention();
		convention.setPattern("[A-Za-z0-9_]");
		convention.setSeparator('_');
		assertThrows(IllegalStateException.class, convention::configure);
	}

	@Test
	void enumerationLiteralsMatchWholeWordsOnly() {
		Component rule = new WordListMatcher(Arrays.asList("in".toCharArray(), "int".toCharArray(), "public".toCharArray()));
		assertEquals(COMPLETE, read(rule, "in"));
		assertEquals(COMPLETE, read(rule, "int"));
		assertEquals(INCOMPLETE, read(rule, "pub"));
		assertEquals(FAILED, read(rule, "pux"));
		assertEquals(FAILED, read(rule, "publics"));
	}

	@Test
	void aBlockCommentStateReadsAgainAfterItsTerminatorWhenReset() {
		Component state = BlockCommentMatcher.INSTANCE.newState();
		char[] code = "a */ b */".toCharArray();
		((CharElement) state).reset(0, code);
		assertEquals(COMPLETE, state.advance(code, 0, code[0]));
		assertEquals(INCOMPLETE, state.advance(code, 1, code[1]));
		assertEquals(FAILED, state.advance(code, 2, code[2]));
		((CharElement) state).reset(5, code);
		assertEquals(COMPLETE, state.advance(code, 5, code[5]));
	}

	@Test
	void signedNumbersNeedADigitAfterTheSign() {
		assertEquals(COMPLETE, read(SignedNumberMatcher.INSTANCE, "-12"));
		assertEquals(COMPLETE, read(SignedNumberMatcher.INSTANCE, "7"));
		assertEquals(INCOMPLETE, read(SignedNumberMatcher.INSTANCE, "-"));
		assertEquals(FAILED, read(SignedNumberMatcher.INSTANCE, "1a"));
		assertEquals(FAILED, read(SignedNumberMatcher.INSTANCE, "1-2"));
	}

	@Test
	void caseConvertedTextHasTheCaseOfItsConversion() {
		assertEquals(COMPLETE, read(new MappedMatchResult(CaseMode.FIRST_UPPER, IdentifierRule.instance), "CustomerId"));
		assertEquals(FAILED, read(new MappedMatchResult(CaseMode.FIRST_UPPER, IdentifierRule.instance), "customerId"));
		assertEquals(COMPLETE, read(new MappedMatchResult(CaseMode.FIRST_LOWER, IdentifierRule.instance), "customerId"));
		assertEquals(COMPLETE, read(new MappedMatchResult(CaseMode.UPPER, IdentifierRule.instance), "MAX_SIZE2"));
		assertEquals(FAILED, read(new MappedMatchResult(CaseMode.UPPER, IdentifierRule.instance), "MAX_Size"));
		assertEquals(FAILED, read(new MappedMatchResult(CaseMode.LOWER, IdentifierRule.instance), "orderId"));
		// a conversion of a text that its receiver's convention could not read matches nothing
		assertEquals(FAILED, read(new MappedMatchResult(CaseMode.LOWER, null), "id"));
	}

	@Test
	void aSecondOpeningBracketFailsTheBracketPair() {
		assertEquals(FAILED, read(BracketPairMatcher.INSTANCE, "args[["));
	}

	@Test
	void aLineCommentEndsAtItsNewline() {
		Template template = new Template();
		template.setTargetLanguage(new TargetLanguage("java", null, null, null, true, true,
				Arrays.asList(new BlockDefinition("/*", "*/", false, false)), Collections.<BlockDefinition>emptyList()));
		Component rule = new LineCommentMatcher(template);
		assertEquals(COMPLETE, read(rule, " note\n"));
		assertEquals(FAILED, read(rule, " note\nint x;"));
	}

	@Test
	void aWordIsAcceptedOnlyWhenOneListedWordMatchesAllItsCharacters() {
		Component rule = new WordListMatcher(Arrays.asList("in".toCharArray(), "ixy".toCharArray()));
		assertEquals(FAILED, read(rule, "iny"));
	}

	@Test
	void whitespaceListsWithADoubleSpaceStillSplitText() {
		List<String> parts = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new PatternSplitter("\t  \n").split("a\tb"));
		assertEquals(Arrays.asList("a", "", "\t", "", "b"), parts);
	}
}
