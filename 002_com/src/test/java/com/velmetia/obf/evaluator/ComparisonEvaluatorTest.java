package com.velmetia.obf.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.MoreOperator;
import com.velmetia.ast.NumberLiteral;

import org.junit.jupiter.api.Test;

/**
 * A condition of a feature mapping compares a decimal with an integer value.
 */
class ComparisonEvaluatorTest {

	private static NumberLiteral number(Number value) {
		NumberLiteral literal = new NumberLiteral();
		literal.setNumber(value);
		return literal;
	}

	@Test
	void aDecimalIsComparedWithItsFraction() throws EvaluationException {
		BinaryExpression more = new MoreOperator();
		more.setLeftOperand(number(2.7));
		more.setRightOperand(number(2));

		assertEquals(Boolean.TRUE, new EvaluatorRegistry().evaluate(more, null));
	}
}
