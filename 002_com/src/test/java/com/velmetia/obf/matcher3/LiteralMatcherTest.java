package com.velmetia.obf.matcher3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.LiteralElement;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Occurrences of a terminal's literal in a text.
 */
class LiteralMatcherTest {

	@Test
	void anEmptyLiteralIsFoundOncePerPosition() {
		TextNode rule = new TextNode();
		rule.setLiteral("");

		List<LiteralElement> found = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> new LiteralMatcher().findMatches(new TextSource("ab"), rule, 0, false, false));

		assertEquals(3, found.size());
		assertEquals(2, found.get(2).getPosition());
	}
}
