package com.velmetia.obf.upto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.LessCondition;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Variable;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.expression.SingleVariableAccess;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The part switch of an if statement '$fragment.part == n': one criterion per part, each asking
 * the part expression for the part's number; any other condition is refused.
 */
class PartSwitchResolverTest {

	private static IfStatement ifWith(Expressible condition) {
		IfStatement statement = new IfStatement();
		TermWrapper holder = new TermWrapper();
		statement.setTerm(holder);
		holder.setOperand(condition);
		return statement;
	}

	@Test
	void eachPartAsksThePartExpressionForItsNumber() {
		Variable part = new Variable();
		part.setName("part");
		EqualsOperator equals = new EqualsOperator();
		equals.setLeftOperand(part);
		NumberLiteral one = new NumberLiteral();
		one.setNumber(1);
		equals.setRightOperand(one);

		PartSwitchResolver resolver = new PartSwitchResolver(new Template("t"), ifWith(equals), Arrays.asList(1, 3));
		List<Map.Entry<Integer, SingleVariableAccess>> entries = resolver.createEntries();

		assertEquals(2, entries.size());
		assertEquals(Integer.valueOf(1), entries.get(0).getKey());
		assertEquals(Integer.valueOf(3), entries.get(1).getKey());
		assertSame(part, entries.get(1).getValue().getTarget());
		assertEquals("3", entries.get(1).getValue().getValue().asString());
	}

	@Test
	void conditionOtherThanAnEqualityIsRefused() {
		LessCondition less = new LessCondition();
		assertThrows(IllegalArgumentException.class,
				() -> new PartSwitchResolver(new Template("t"), ifWith(less), Arrays.asList(1)));
	}
}
