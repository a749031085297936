package com.velmetia.obf.mappings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.AnyContentConvention;

import org.junit.jupiter.api.Test;

/**
 * The rule of a replacement in a text (replaceAll, replaceFirst): the code the call gave may hold
 * any content; a call without a receiver gets no convention.
 */
class ReplaceMethodMappingTest {

	@Test
	void replacedTextMayHoldAnyContent() {
		ReplaceMethodMapping rule = new ReplaceMethodMapping(null, null, null);
		Variable call = new Variable();
		call.setName("replaceAll");
		Variable receiver = new Variable();
		receiver.setName("name");
		call.setReceiver(receiver);
		assertTrue(rule.apply(null, call, null, null));
		assertTrue(call.getConvention() instanceof AnyContentConvention);

		Variable unbound = new Variable();
		assertFalse(rule.apply(null, unbound, null, null));
		assertNull(unbound.getConvention());
	}
}
