package com.velmetia.obf.constraints;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.SingleWordConvention;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.reporting.ErrorReporter;

import org.junit.jupiter.api.Test;

/**
 * A template's string value made of text and variables gets the convention of the whole string.
 */
class ConstraintResolverTest {

	private static TextNode text(String literal) {
		TextNode text = new TextNode();
		text.setLiteral(literal);
		return text;
	}

	@Test
	void aStringWhoseVariableConventionCannotBeJoinedToItsTextHasNoConvention() {
		Variable name = new Variable();
		name.setName("name");
		name.setConvention(new SingleWordConvention());
		StringValueNode string = new StringValueNode();
		string.addChild(text("get"));
		string.addChild(name);
		string.addChild(text("Value"));

		assertNull(new ConstraintResolver().inferConstraint(null, string, WalkContext.create(null, ErrorReporter.create())));
	}
}
