/*
 * Supplies the marketplace license details page with the current license response for the core
 * diagrams feature. The response comes from the license manager that the plugin instance shares.
 */
package com.velmetia.obf.licensing;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.licensing.LicenseManager;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.ui.preferences.LicenseDetailsPage;

public class CoreDiagramsLicenseDetailsPage extends LicenseDetailsPage {

	private LicenseManager licenseService = UmlLabPlugin.getInstance().getSharedState();

	@Override
	protected LicenseResponse getCurrentLicenseResponse() {
		try {
			return licenseService.getLicenseResponse("de.ixveza.feature.corediagrams");
		} catch (LicenseException e) {
			e.printStackTrace();
			// A LicenseException is printed and turned into a null response, so the base page gets
			// null instead of the exception.
			return null;
		}
	}
}
