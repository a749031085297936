package com.velmetia.obf.matching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.obf.assignment.AssignmentMap;

import org.junit.jupiter.api.Test;

/**
 * The child list of an info node: reordered.
 */
class InfoNodeTest {

	@Test
	void moveChildToAnIndexOutOfRangeKeepsTheChild() {
		InfoNode root = new InfoNode("root", null);
		InfoNode a = root.createChild(new AssignmentMap(), "a");
		root.createChild(new AssignmentMap(), "b");

		assertFalse(root.moveChildTo(5, a));

		assertEquals(2, root.getChildCount());
		assertSame(a, root.getChildAt(0));
		assertSame(root, a.getParent());
	}
}
