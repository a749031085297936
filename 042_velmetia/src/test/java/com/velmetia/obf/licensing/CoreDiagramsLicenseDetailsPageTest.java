package com.velmetia.obf.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.velmetia.uml.messages.UmlLabPlugin;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

/**
 * The licence page reports the core diagrams licence as the licensing client answers it: without a
 * licence, the page shows the refusal.
 */
class CoreDiagramsLicenseDetailsPageTest {

	@Test
	void showsTheRefusedCoreDiagramsLicence() throws Exception {
		UmlLabPlugin core = new UmlLabPlugin();
		core.start(null);
		try {
			LicenseResponse response = new CoreDiagramsLicenseDetailsPage().getCurrentLicenseResponse();

			assertEquals("de.ixveza.feature.corediagrams", response.getFeatureId());
			assertEquals(LicenseResponse.Validity.UNLICENSED, response.getValidity());
			assertFalse(response.isValid());
		} finally {
			core.stop(null);
		}
	}
}
