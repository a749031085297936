/*
 * Stand-in for the maker's marketplace licensing client, which no registry serves: a licence
 * query for one feature.
 */
package de.ixveza.platform.marketplace.licensing.client;

import com.velmetia.platform.marketplace.client.CheckoutEnvironment;

public class LicenseRequest {

	public enum SecretType {
		FULL, TRIAL
	}

	private final String featureId;
	private final CheckoutEnvironment environment;
	private final int expiresAfterMinutes;
	private final String applicationKey;
	private String licenseSecret;
	private SecretType licenseSecretType;
	private boolean forceRefresh;

	public LicenseRequest(String featureId, CheckoutEnvironment environment, String licenseSecret, int expiresAfterMinutes,
			String applicationKey) {
		this.featureId = featureId;
		this.environment = environment;
		this.licenseSecret = licenseSecret;
		this.expiresAfterMinutes = expiresAfterMinutes;
		this.applicationKey = applicationKey;
	}

	public String getFeatureId() {
		return featureId;
	}

	public void setLicenseSecret(String licenseSecret, SecretType type) {
		this.licenseSecret = licenseSecret;
		this.licenseSecretType = type;
	}

	public SecretType getLicenseSecretType() {
		return licenseSecretType;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}
}
