package com.velmetia.emf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.junit.jupiter.api.Test;

/**
 * A diagnostic simplified for display: its children of OK severity are not counted, and the
 * diagnostic itself stays as it is.
 */
class StatusUtilsTest {

	@Test
	void simplifyingSkipsOkChildrenAndLeavesTheDiagnostic() {
		BasicDiagnostic diagnostic = new BasicDiagnostic("test", 0, "model", null);
		diagnostic.add(new BasicDiagnostic(Diagnostic.OK, "test", 0, "fine", null));
		diagnostic.add(new BasicDiagnostic(Diagnostic.ERROR, "test", 1, "broken", null));

		assertEquals("broken", StatusUtils.simplify(diagnostic).getMessage());
		assertEquals(2, diagnostic.getChildren().size());
	}
}
