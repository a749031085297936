package com.velmetia.codegen.oaw.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.junit.jupiter.api.Test;

public class IdentifierAccessorTest {

	@Test
	public void theTextOfAStringLiteralIsReplacedAndRestored() {
		IdentifierAccessor accessor = IdentifierAccessor.detect();
		StringLiteral literal = new StringLiteral(new Identifier("'name'"));
		String original = accessor.getValue(literal.getLiteralValue());

		accessor.setValue(literal.getLiteralValue(), "\"preserved name\"");
		assertEquals("preserved name", literal.getValue());

		accessor.setValue(literal.getLiteralValue(), original);
		assertEquals("name", literal.getValue());
	}

	@Test
	public void qualifiedNamesReadAsEmptyText() {
		IdentifierAccessor accessor = IdentifierAccessor.detect();

		assertEquals("", accessor.getValue(new Identifier("uml", "Class")));
		assertEquals("Class", accessor.getValue(new Identifier("Class")));
	}
}
