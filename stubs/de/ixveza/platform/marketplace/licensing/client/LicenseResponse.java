/*
 * Stand-in for the maker's marketplace licensing client, which no registry serves: the answer to
 * a licence query. The stand-in client only ever gives the refusing answer.
 */
package de.ixveza.platform.marketplace.licensing.client;

import java.util.Date;

public class LicenseResponse {

	public enum Validity {
		LICENSED, UNLICENSED, UNLICENSED_VERSION, EXPIRED, WAIT, UNKNOWN_FEATURE, INVALID_API_USAGE, UNAUTHORIZED_REQUEST,
		LIMIT_EXCEEDED, WRONG_IP_RANGE
	}

	public enum LicenseType {
		NONE, TRIAL
	}

	public enum Authorization {
		AUTHORIZED, NOT_VERIFIED, NOT_AUTHENTICATED
	}

	private final LicenseRequest request;
	private final Validity validity;
	private final LicenseType licenseType;
	private final Authorization authorization;

	private LicenseResponse(LicenseRequest request, Validity validity, LicenseType licenseType, Authorization authorization) {
		this.request = request;
		this.validity = validity;
		this.licenseType = licenseType;
		this.authorization = authorization;
	}

	static LicenseResponse refused(LicenseRequest request) {
		return new LicenseResponse(request, Validity.UNLICENSED, LicenseType.NONE, Authorization.NOT_AUTHENTICATED);
	}

	public LicenseRequest getLicenseRequest() {
		return request;
	}

	public String getFeatureId() {
		return request == null ? null : request.getFeatureId();
	}

	public Validity getValidity() {
		return validity;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public String getLicenseTypeId() {
		return null;
	}

	public Authorization getAuthorization() {
		return authorization;
	}

	public boolean isValid() {
		return validity == Validity.LICENSED;
	}

	public Date getValidFrom() {
		return null;
	}

	public Date getValidUntil() {
		return null;
	}

	public Date getLocalCheckedOutUntil() {
		return null;
	}

	public String getResponseDetails() {
		return "No licence server is reachable.";
	}
}
