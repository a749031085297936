package com.velmetia.obf.convention;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A strategy names a content convention with its arguments; the strategy loader creates it here.
 */
class ConventionFactoryTest {

	@Test
	void aFullyQualifiedNameConventionWithTooFewArgumentsIsReportedAsAConfigurationError() {
		ErrorReporter reporter = ErrorReporter.create();

		assertNull(ConventionFactory.createConvention("FullyQualifiedNameConvention", Arrays.asList("."), reporter));
		assertFalse(reporter.getStatuses().isEmpty());
	}
}
