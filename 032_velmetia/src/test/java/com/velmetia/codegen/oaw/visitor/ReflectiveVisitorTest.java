package com.velmetia.codegen.oaw.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.ast.IntegerLiteral;
import org.eclipse.internal.xtend.expression.ast.NullLiteral;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.junit.jupiter.api.Test;

public class ReflectiveVisitorTest {

	/**
	 * Visits string literals specially and every other expression alike; null literals give no
	 * result and integer literals give a list.
	 */
	public static class ExpressionNames extends ReflectiveVisitor<String> {

		public Object visitStringLiteral(StringLiteral literal, String prefix) {
			return prefix + "string " + literal.getValue();
		}

		public Object visitNullLiteral(NullLiteral literal, String prefix) {
			return null;
		}

		public Object visitIntegerLiteral(IntegerLiteral literal, String prefix) {
			return Arrays.asList(prefix + "int", prefix + "literal");
		}

		public Object visitExpression(Expression expression, Object data) {
			return "expression";
		}

		List<? extends Object> all(ISyntaxElement[] elements, String prefix) {
			return dispatchAll(null, elements, prefix);
		}
	}

	@Test
	public void dispatchChoosesTheMethodOfTheMostSpecificRuntimeType() {
		ExpressionNames visitor = new ExpressionNames();
		Expression literal = new StringLiteral(new Identifier("'a'"));

		assertEquals("- string a", visitor.dispatch(literal, "- "));
		assertNull(visitor.dispatch(null, "- "));
	}

	@Test
	public void aSupertypeMethodServesWhenNoExactOneExistsAndNoneFitsIsAnError() {
		ExpressionNames visitor = new ExpressionNames();
		Expression other = new org.eclipse.internal.xtend.expression.ast.BooleanLiteral(new Identifier("true"));

		assertEquals("expression", visitor.dispatch(other, null));
		assertThrows(UnsupportedOperationException.class,
				() -> visitor.dispatch(new Identifier("x"), "- "));
	}

	@Test
	public void dispatchAllFlattensCollectionsAndDropsNulls() {
		ExpressionNames visitor = new ExpressionNames();
		ISyntaxElement[] elements = { new StringLiteral(new Identifier("'a'")), new NullLiteral(new Identifier("null")),
				new IntegerLiteral(new Identifier("1")) };

		assertEquals(Arrays.asList("string a", "int", "literal"), visitor.all(elements, ""));
		assertEquals(Arrays.asList(), visitor.all(null, ""));
	}
}
