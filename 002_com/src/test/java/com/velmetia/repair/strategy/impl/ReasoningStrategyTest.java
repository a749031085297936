package com.velmetia.repair.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.MutableAssignmentConvention;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.bindings.DefaultBinding;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.reporting.ErrorReporter;

import org.junit.jupiter.api.Test;

/**
 * The repair of a result whose expression could not be reasoned about: the template gets a
 * mutable assignment of the expression at the start of its body.
 */
class ReasoningStrategyTest {

	private final Template template = new Template("Attribute");
	private final Reference body = new Reference();
	private final TextNode first = new TextNode();
	private final DefaultBinding binding = new DefaultBinding();

	ReasoningStrategyTest() {
		first.setLiteral("private ");
		body.addChild(first);
		template.setLayout(body);
	}

	/** A result of the template whose processor holds the binding, as the parser leaves it. */
	private ResultNode result() {
		ParseNode mapping = new ParseNode(null, ErrorReporter.create()) {
			@Override
			public int compareTo(ParseNode other) {
				return 0;
			}
		};
		mapping.setRule(template);
		TreeNode processor = new TreeNode();
		processor.containsRule(binding);
		ResultNode result = new ResultNode();
		result.setMapping(mapping);
		result.setProcessor(processor);
		return result;
	}

	@Test
	void theExpressionIsAssignedFirstInTheTemplateBody() {
		Variable name = new Variable();
		name.setName("name");
		binding.setSecondary(name);

		assertTrue(new ReasoningStrategy().addConstraint(result()));

		ConventionRule rule = assertInstanceOf(ConventionRule.class, body.getChildAt(0));
		assertEquals(":=", rule.getPrefix());
		assertEquals(name.getCache().getLiteral(), rule.getSuffix());
		assertInstanceOf(MutableAssignmentConvention.class, rule.getConvention());
		assertSame(first, body.getChildAt(1));
		assertSame(rule, binding.getPrimary());
	}

	@Test
	void withoutAnExpressionTheTemplateStaysAsItIs() {
		assertFalse(new ReasoningStrategy().addConstraint(result()));

		assertEquals(1, body.getChildCount());
		assertNull(binding.getPrimary());
	}
}
