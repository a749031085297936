package com.velmetia.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The nodes of a template's tree: a node owns its children and keeps them in order.
 */
class TemplateTreeTest {

	private static TextNode text(String literal) {
		TextNode t = new TextNode();
		t.setLiteral(literal);
		return t;
	}

	@Test
	void aChildThatCannotMoveToASlotStaysWhereItWas() {
		StringValueNode node = new StringValueNode();
		TextNode a = text("a");
		node.addChild(a);
		node.addChild(text("b"));
		node.addChild(text("c"));
		assertFalse(node.insertChildAt(3, a));
		assertEquals(3, node.getChildCount());
		assertEquals(0, node.indexOfChild(a));
	}
}
