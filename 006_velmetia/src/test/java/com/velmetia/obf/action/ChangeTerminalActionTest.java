package com.velmetia.obf.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.Reference;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.reporting.ErrorReporter;

import org.junit.jupiter.api.Test;

/**
 * The repair that changes a terminal of the template: the new text takes the old one's place in
 * the template body and between its neighbours.
 */
class ChangeTerminalActionTest {

	private static TextNode text(String literal) {
		TextNode node = new TextNode();
		node.setLiteral(literal);
		return node;
	}

	@Test
	void theNewTerminalTakesTheOldOnesPlace() {
		Template template = new Template("Operation");
		Reference body = new Reference();
		template.setLayout(body);
		TextNode before = text("public ");
		TextNode old = text("void");
		TextNode after = text(" ");
		body.addChild(before);
		body.addChild(old);
		body.addChild(after);
		before.setNextSibling(old);
		old.setNextSibling(after);
		ParseNode mapping = new ParseNode(null, ErrorReporter.create()) {
			@Override
			public int compareTo(ParseNode other) {
				return 0;
			}
		};
		mapping.setRule(template);
		ResultNode result = new ResultNode();
		result.setMapping(mapping);
		TextNode changed = text("int");

		ChangeTerminalAction action = new ChangeTerminalAction(result, old, changed);

		assertTrue(action.perform());
		assertEquals(3, body.getChildCount());
		assertSame(changed, body.getChildAt(1));
		assertSame(changed, before.getNextSibling());
		assertSame(after, changed.getNextSibling());
		assertNull(old.getParent());
		assertTrue(old.isDisposed());
		assertTrue(action.toString().contains("Template: '<b>Operation</b>'"));
	}
}
