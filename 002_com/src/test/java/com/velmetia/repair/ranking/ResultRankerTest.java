package com.velmetia.repair.ranking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.frontend.DefaultResultContainer;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.tree.LiteralElement;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The choice of the failed results to repair: the failures whose parse got furthest, weighed by
 * the literal template text they matched.
 */
class ResultRankerTest {

	private final ResultContainer container = new DefaultResultContainer(true, true, false, null);

	/** A top-level result that did not match, after matching literal text of the given length. */
	private ResultNode failed(int literalLength) {
		ParseNode mapping = new ParseNode(container, ErrorReporter.create()) {
			@Override
			public int compareTo(ParseNode other) {
				return 0;
			}
		};
		LiteralElement literal = new LiteralElement();
		literal.setLength(literalLength);
		TreeNode processor = new TreeNode();
		processor.add(literal);
		ResultNode result = new ResultNode();
		result.setMapping(mapping);
		result.setProcessor(processor);
		container.addChild(result);
		return result;
	}

	@Test
	void theFailureThatMatchedTheMostTemplateTextIsChosen() {
		ResultNode shorter = failed(3);
		ResultNode longer = failed(7);

		assertEquals(List.of(longer), new ResultRanker().rankResults(container));
		assertTrue(longer.isResolved());
		assertFalse(shorter.isResolved());
		assertEquals(3, shorter.getPriority());
	}

	@Test
	void failuresOfEqualWeightAreChosenTogether() {
		ResultNode first = failed(4);
		ResultNode second = failed(4);

		assertEquals(List.of(first, second), new ResultRanker().rankResults(container));
		assertTrue(second.isResolved());
	}
}
