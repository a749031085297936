package com.velmetia.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The licence rules of the licensing library: trial keys are refused unless they decode with the
 * embedded public key (none is embedded), and licence periods count whole days.
 */
class LicenseRulesTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	void noTrialKeyPassesWithoutTheEmbeddedPublicKey() {
		IllegalStateException refused = assertThrows(IllegalStateException.class,
				() -> TrialKey.decryptWithDefaultKey(new byte[128]));
		assertEquals("Invalid public key data", refused.getMessage());
	}

	@Test
	void trialKeyMatchesOnlyTheExactUserName() {
		TrialKey key = TrialKey.create("Ada Lovelace", new byte[] { 1, 2 }, 30, false);
		assertTrue(key.eq("Ada Lovelace"));
		assertFalse(key.eq("ada lovelace"));
		// the policies handed out are a copy
		key.getPolicies()[0] = 9;
		assertEquals(1, key.getPolicies()[0]);
	}

	@Test
	void periodsOfTheSameBoundsAreEqualAndCountWholeDays() {
		Date start = new Date(1_700_000_000_000L);
		LicensePeriod days = LicensePeriod.ofDays(start, 14);
		LicensePeriod range = LicensePeriod.ofRange(start, days.getEndDate());
		assertEquals(days, range);
		assertEquals(days.hashCode(), range.hashCode());
		assertEquals(14, range.getDays());
		assertEquals(1, LicensePeriod.ofRange(start, new Date(start.getTime() + 47 * 60 * 60 * 1000L)).getDays());
		assertEquals(0, LicensePeriod.getStartMillis(null));
		assertNull(LicensePeriod.getEnd(null));
		assertEquals(start.getTime() + 14 * DAY, LicensePeriod.getEndMillis(days), 60 * 60 * 1000L);
	}
}
