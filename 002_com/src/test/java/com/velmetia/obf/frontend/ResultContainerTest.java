package com.velmetia.obf.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * The child list of a result container: reordered.
 */
class ResultContainerTest {

	@Test
	void insertBeforeANodeThatIsNoChildKeepsTheMovedChild() {
		ResultContainer container = new DefaultResultContainer(false, false, false, null);
		ResultNode a = new ResultNode();
		ResultNode b = new ResultNode();
		container.addChild(a);
		container.addChild(b);

		assertFalse(container.insertBefore(new ResultNode(), b));

		assertEquals(2, container.getChildCount());
		assertSame(b, container.getChildAt(1));
		assertSame(container, b.getContainer());
	}
}
