package com.velmetia.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.uml.messages.UmlLabPlugin;

/**
 * A licence key that the user enters goes to the core's licence manager, which activates it and
 * refuses it: no licence is made, and the refusal carries the message the user is shown. A trial
 * is refused the same way.
 */
class LicenseKeyEntryTest {

	private static UmlLabPlugin core;

	@BeforeAll
	static void startCore() throws Exception {
		core = new UmlLabPlugin();
		core.start(null);
	}

	@AfterAll
	static void stopCore() throws Exception {
		core.stop(null);
	}

	@Test
	void anEnteredKeyIsActivatedAndRefused() {
		LicenseManager manager = core.getSharedState();
		LicenseException refusal = assertThrows(LicenseException.class,
				() -> manager.setLicenseSource("QUJDRC1FRkdILUlKS0wtTU5PUA=="));
		assertNotNull(refusal.getMessage());
		assertNull(manager.getLicense());
		for (LicenseScope scope : LicenseScope.values()) {
			assertFalse(manager.isLicensed(scope), scope.name());
		}
	}

	@Test
	void aTrialIsRefused() {
		LicenseManager manager = core.getSharedState();
		manager.setActiveProvider(manager.getProvider(TrialLicense.class));
		try {
			assertThrows(LicenseException.class, () -> manager.activateLicense(false));
			assertNull(manager.getLicense());
		} finally {
			manager.setActiveProvider(null);
		}
	}
}
