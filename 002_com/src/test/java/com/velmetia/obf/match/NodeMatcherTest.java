package com.velmetia.obf.match;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.FragmentOwner;
import com.velmetia.ast.MemberHandler;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.TerminalElement;

import org.junit.jupiter.api.Test;

class NodeMatcherTest {

	private static TextNode text(String literal) {
		TextNode text = new TextNode();
		text.setLiteral(literal);
		return text;
	}

	@Test
	void aMacroTextOfASourceWithoutDelimitersKeepsItsNodeAboveDepthZero() {
		// the text after a fragment owner whose slot follows another text: a macro text
		Template settings = new Template("t");
		MemberHandler scope = new MemberHandler();
		scope.setIndex(1);
		scope.setPreviousSibling(text("a"));
		settings.putSlot(scope);
		FragmentOwner owner = new FragmentOwner();
		owner.setIndex(1);
		TextNode text = text("b");
		text.setPreviousSibling(owner);

		WalkContext context = WalkContext.create(settings, ErrorReporter.create());
		context.getOwner().setTemplate(new TextSource("a b"));
		TreeNode node = new TreeNode();
		node.add(new TerminalElement());
		node.setDepth(2);
		node.setReadOnly(true);

		assertTrue(new NodeMatcher().handle(node, text, context));
		assertTrue(node.isReadOnly());
	}
}
