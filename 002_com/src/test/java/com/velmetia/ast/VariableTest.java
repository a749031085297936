package com.velmetia.ast;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VariableTest {

	@Test
	void eachFlagReadsBackWhatItsOwnSetterSet() {
		Variable variable = new Variable();
		variable.setReadOnly(true);
		assertTrue(variable.isReadOnly());
		assertFalse(variable.isFlagged());

		variable.setReadOnly(false);
		variable.setFlagged(true);
		assertTrue(variable.isFlagged());
		assertFalse(variable.isReadOnly());
	}
}
