package com.velmetia.lexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editing.parse.ParseNode;

import java.io.StringReader;

import org.eclipse.uml2.uml.VisibilityKind;
import org.junit.jupiter.api.Test;

/**
 * Direct edit of attributes and operations: the text typed into a diagram label is read into a
 * request.
 */
class ParserTest {

	private static ParseNode parse(String text) throws ParseException {
		return new Parser(new StringReader(text)).parse(false);
	}

	@Test
	void attributeAndOperationTextsAreRead() throws Exception {
		ParseNode attribute = parse("- items : Item [0..*]");
		assertEquals(ParseNodeKind.ATTRIBUTE, attribute.getKind());
		assertEquals("items", attribute.getName());
		assertEquals("Item", attribute.getTypeName());
		assertEquals(VisibilityKind.PRIVATE_LITERAL, attribute.getVisibilityKind());
		assertEquals("0..*", attribute.getMultiplicity());

		ParseNode operation = parse("# total(count : int [1..*], unit : String) : float");
		assertEquals(ParseNodeKind.OPERATION, operation.getKind());
		assertEquals("total", operation.getName());
		assertEquals("float", operation.getTypeName());
		assertEquals(VisibilityKind.PROTECTED_LITERAL, operation.getVisibilityKind());
		assertEquals(2, operation.getChildren().size());
		assertEquals("count", operation.getChild(0).getName());
		assertEquals("1..*", operation.getChild(0).getMultiplicity());
		assertEquals("String", operation.getChild(1).getTypeName());
	}

	@Test
	void defaultValuesStereotypesAndErrors() throws Exception {
		ParseNode attribute = parse("~ count : int = 5");
		assertEquals(VisibilityKind.PACKAGE_LITERAL, attribute.getVisibilityKind());
		assertEquals("5", attribute.getValue());
		assertEquals(ParseNodeKind.STEREOTYPE, parse("<<entity>>").getKind());
		assertEquals(ParseNodeKind.CLASSNAME, parse("Order").getKind());

		ParseException error = assertThrows(ParseException.class, () -> parse("count : "));
		assertEquals(":", error.currentToken.next.image);
		assertThrows(LexException.class, () -> parse("count ? int"));
	}

	@Test
	void defaultValuesTakeHexWithLeadingZeroAndCharactersAbove255() throws Exception {
		assertEquals("0x0F", parse("count : int = 0x0F").getValue());
		assertEquals("\"\u20ac\"", parse("unit : String = \"\u20ac\"").getValue());
	}
}
