package com.velmetia.obf.licensing;

import com.velmetia.obf.exceptions.LicenseException;
import com.velmetia.obf.services.ServiceLocator;
import com.velmetia.obf.features.FeatureRegistry;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.ui.preferences.LicenseDetailsPage;

public class CoreDiagramsLicenseDetailsPage extends LicenseDetailsPage {

	private FeatureRegistry licenseService = ServiceLocator.getInstance().getFeatureRegistry();

	@Override
	protected LicenseResponse getCurrentLicenseResponse() {
		// On LicenseException the trace is printed and callers receive null.
		try {
			return licenseService.getLicenseResponse("de.ixveza.feature.corediagrams");
		} catch (LicenseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
