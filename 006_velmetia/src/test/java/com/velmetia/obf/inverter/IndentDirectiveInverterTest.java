package com.velmetia.obf.inverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.Method;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.reporting.ErrorReporter;

import org.junit.jupiter.api.Test;

/**
 * The inversion of text = utility.indent("  ", body): the indented text found in the code, bound
 * to text, gives body the text without the indentation.
 */
class IndentDirectiveInverterTest {

	private final Variable text = variable("text");
	private final Variable body = variable("body");
	private final ExpressionList group = new ExpressionList();
	private final TreeNode chain = new TreeNode();
	private final WalkContext context = WalkContext.create(new Template("t"), ErrorReporter.create());

	IndentDirectiveInverterTest() {
		TextNode indent = new TextNode();
		indent.setLiteral("  ");
		StringValueNode literal = new StringValueNode();
		literal.addChild(indent);
		Method call = new Method();
		call.setName("indent");
		call.setReceiver(variable("utility"));
		call.addParameter(literal);
		call.addParameter(body);
		TermWrapper value = new TermWrapper();
		value.setOperand(call);
		Assignment assignment = new Assignment();
		assignment.setVariable(text);
		assignment.setValue(value);
		group.setStatement(assignment);
	}

	private static Variable variable(String name) {
		Variable variable = new Variable();
		variable.setName(name);
		return variable;
	}

	@Test
	void theIndentedTextGivesTheBodyUnindented() {
		SingleVariableAccess found = new SingleVariableAccess();
		found.setTarget(text);
		found.setValue(new StringValue("  a;\n  b;"));
		chain.addBinding(found);
		IndentDirectiveInverter inverter = new IndentDirectiveInverter();

		assertTrue(inverter.canInvert(chain, group));
		assertTrue(inverter.process(chain, group, context));

		assertEquals("a;\nb;", ((SingleVariableAccess) chain.getBindingFor(body, context)).getValue().asString());
	}

	@Test
	void withoutTheTextFoundNothingIsInverted() {
		assertFalse(new IndentDirectiveInverter().invert(chain, group, context));
		assertEquals(null, chain.getBindingFor(body, context));
	}
}
