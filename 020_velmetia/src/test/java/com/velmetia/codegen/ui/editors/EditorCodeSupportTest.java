package com.velmetia.codegen.ui.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.roundtrip.NonInteractiveGenerationStrategy;

import org.junit.jupiter.api.Test;

/**
 * Without a running workbench the code generation frontend reports differences instead of
 * opening dialogs.
 */
public class EditorCodeSupportTest {

	@Test
	public void withoutWorkbenchTheFrontendIsNonInteractive() {
		assertTrue(new EditorCodeSupport().getStrategy() instanceof NonInteractiveGenerationStrategy);
	}
}
