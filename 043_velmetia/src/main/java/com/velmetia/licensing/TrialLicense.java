/*
 * Combines a local trial, held by a separate provider object, with a server-issued trial obtained
 * through the floating-license logic inherited from the superclass. The server trial is tried only
 * when a registration code is set, the local provider reports floating as available, and a local
 * certificate exists. A valid server license is preferred and pushes its period into the local
 * trial; otherwise the local trial license is used. Server requests attach the serialized local
 * certificate as a "trial" parameter and go to dedicated trial endpoints. A failed request drops
 * the registration code once the trial has ended.
 */
package com.velmetia.licensing;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import com.velmetia.obf.settings.ExitBehavior;
import com.velmetia.obf.floating.LicenseConfigLoader;
import com.velmetia.obf.floating.LicenseIOException;
import com.velmetia.obf.floating.LicenseSettings.Key;
import com.velmetia.obf.provider.LicenseData;
import com.velmetia.obf.provider.LicenseDataFlag;
import com.velmetia.obf.error.ErrorCode;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.obf.listener.ProductFailureSink;
import com.velmetia.obf.model.License;
import com.velmetia.obf.model.License.ClientType;
import com.velmetia.obf.model.LicenseAttributes.LicenseAttributeKey;
import com.velmetia.obf.model.LicensePeriod;
import com.velmetia.obf.notice.LicenseNotice;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.protocol.LicenseResponse;
import com.velmetia.obf.util.LicenseStringUtil;

/**
 * Provider of the trial license, backed by a local trial and the floating license server.
 *
 */
public class TrialLicense extends FloatingLicense implements TrialLicenseAware {

	private static final String NEW_TRIAL_ENDPOINT = "requestlicense/newtrial";
	private static final String PROLONG_TRIAL_ENDPOINT = "requestlicense/prolongtrial";
	
	private final TrialLicense2 localTrialProvider;

	
	/**
	 * The local provider is mandatory, since most methods here use it without a null check.
	 */
	TrialLicense(LicenseManager owner, TrialLicense2 localTrialProvider) {
		super(owner);
		if (localTrialProvider == null) {
			throw new IllegalArgumentException("Missing local trial license provider");
		}
		this.localTrialProvider = localTrialProvider;
	}

	public TrialLicense2 getLocalTrial() {
		return localTrialProvider;
	}
	
	/**
	 * Removing the code disables the registered-trial path, and the refresh re-evaluates the
	 * license if this provider is active.
	 */
	public void removeRegistrationCode() {
		getSettingsMap().remove(Key.REGISTRATION_CODE);
		refreshLicense();
	}
	
	public void applyRegistrationCode(String url, String registrationCode) {
		if (registrationCode == null || registrationCode.length() == 0) {
			throw new IllegalArgumentException("Missing registration code");
		}
		
		try {
			// Settings are loaded from the URL, the registration code is added, and the map is
			// applied via configure; a malformed URL becomes IllegalArgumentException.
			Map settings = LicenseConfigLoader.settingsFromUrl(new URL(url));
			settings.put(Key.REGISTRATION_CODE, registrationCode);
			configure(settings);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		
		refreshLicense();
	}
	
	private void refreshLicense() {
		// Only the active provider triggers a full reactivation, and any exception from it is
		// swallowed so that changing the code does not fail.
		if (getLicenseManager().getActiveProvider() != this) {
			return;
		}
		try {
			//Basically a license refresh.
			getLicenseManager().activateLicenseFull(false, null, false, true);
		} catch(Exception e) {
			//Ignore any errors here
		}
	}
	
	@Override
	public boolean isServerConfigured() {
		// Counts as configured when either the local trial or the registered server trial could
		// supply a license.
		return hasLocalLicense() || isRegisteredTrialValid();
	}
	
	private boolean hasLocalLicense() {
		return localTrialProvider.hasValidLicense();
	}	
	
	
	private boolean isRegisteredTrialValid() {
		String registrationCode = getRegistrationCode();
		// A missing or empty registration code means no server trial is attempted.
		if (registrationCode == null || registrationCode.length() <= 0) {
			return false;
		}
		
		if (!localTrialProvider.isFloatingAvailable()) {
			return false;
		}
		
		// Also requires a current local certificate, which is sent with server requests, and the
		// superclass's own server configuration.
		return getLocalTrialCertificate() != null && super.isServerConfigured();
	}

	private String getRegistrationCode() {
		return (String) getReadOnlySettings().get(Key.REGISTRATION_CODE);
	}

	
	/**
	 * Returns the locally stored trial license
	 */
	public License getLocalLicense() {
		return localTrialProvider.getStoredLicense();
	}
	
	/**
	 * Returns the current local trial license
	 */
	License getLocalTrialCertificate() {
		return localTrialProvider.getCurrentLicense();
	}
	
	public License getProvidedLicense() {
		return localTrialProvider == null ? null : localTrialProvider.getLicense();
	}
	
	/**
	 * Returns the current server-based license if active.
	 */
	public License getActiveTrialLicense() {
		final License current = super.getLicense();
		// The comparison is by identity: it returns null when the superclass currently holds the
		// exact object the local provider returned, meaning the local trial is in use.
		return current == getProvidedLicense() ? null : current;
	}
	
	@Override
	public ChangeEvent getLicenseSource() {
		// An active server trial reports the superclass source; otherwise a valid local trial
		// reports its own state.
		if (getActiveTrialLicense() != null) {
			return super.getLicenseSource();
		}
		return localTrialProvider.hasValidLicense() ? localTrialProvider.getState() :
			super.getLicenseSource();
	}
	
	@Override
	protected Duration computeDuration(License license) {
		final LicensePeriod trial = getTrialInfo();
		if (trial != null) {
			//Grace period derived from the trial period.
			return clampDuration(new Duration(trial.getStartDate().getTimeInMillis(), trial.getEndDate().getTimeInMillis()));
		}
		if (license.getClientType() == ClientType.FLOATING) {
			return super.computeDuration(license);		
		}
		return getLocalTrial().computeDuration(license);
	}
	
	@Override
	protected LicenseNotice createNotice(License license, Duration expiryPeriod) {
		if (license.getClientType() == ClientType.FLOATING) {
			return super.createNotice(license, expiryPeriod);
		}
		return getLocalTrial().createNotice(license, expiryPeriod);
	}
	
	@Override
	protected License loadLicense() {
		// Tries the local trial first, treating expiry as no local license, and then the server
		// trial. A server certificate wins and extends the local trial to its computed end. A
		// server failure is rethrown only when there is no local license to fall back on. With
		// neither, an expiry is thrown, and its message also mentions the extension when one is
		// available.
		License localLicense = null;
		if (hasLocalLicense()) {
			try {
				LicenseData report = localTrialProvider.activate();
				localLicense = localTrialProvider.getLicense();
				
				if (localLicense != null) {
					boolean flagged = report instanceof LicenseDataFlag;
				}
			} catch (LicenseExpiredException e) {
				//Treated as no local trial available
			}
		}
		if (isRegisteredTrialValid()) {
			//have a registered trial that is still valid 
			try {
				License certificate = super.loadLicense();
				//sync the local trial info to match
				if (certificate != null) {
					final LicensePeriod trialInfo = computeTrialPeriod(certificate);
					Calendar selected = LicensePeriod.toCalendar(trialInfo);
					if (selected != null) {
						getLocalTrial().extendTrial(selected.getTimeInMillis());
					}
				}
				return certificate;
			} catch (LicenseException e) {
				//Fall back to the local trial license if available
				if (localLicense == null) {
					throw e;
				}
			}
		}
		if (localLicense != null) {
			return localLicense;
		}
		
		
		if (getTrialStatus() == TrialStatus.TRIAL_EXPANSION_AVAILABLE) {
			throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorTrialExpired + UmlLabMessages.Licensing_TrialExtendExpired);
		}
		throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorTrialExpired);
	}
	
	@Override
	protected void releaseInternal() throws IOException {
		// The backend license is released only while a server trial is active; the local trial is
		// then released so its state is kept.
		if (getActiveTrialLicense() != null) {
			//Release the backend license
			super.releaseInternal();
		}
		if (localTrialProvider != null) {
			//Persist the local trial
			localTrialProvider.release();
		}
	}
	
	@Override
	void throwServerError(ErrorCode code, String message) throws LicenseIOException {
		// Both registration-code errors drop the stored code and report to the failure sink if one
		// exists. Every code, including these two, then goes to the superclass.
		switch (code) {
			case UNKNOWN_REGISTRATION_CODE:
			case REGISTRATION_CODE_TOO_MANY_REDEMPTIONS:
				removeRegistrationCode();
				ProductFailureSink productFailure = UmlLabPlugin.getInstance().getLicensingFrontend().getFailureSink();
				if(productFailure != null) {
					productFailure.reportFailure(code, message);
				}
		}
		super.throwServerError(code, message);
	}
	
	@Override
	public String getInstallationUuid() {
		// The registration code serves as the installation id; it is null when none is configured.
		return getRegistrationCode();
	}
	
	
	@Override
	LicenseResponse requestNewLicense() throws IOException {
		try {
			return super.requestNewLicense();
		} catch (LicenseException e) {
			// On failure, a trial whose end date has passed loses its registration code before the
			// exception is rethrown.
			clearExpiredTrial();
			throw e;
		}
	}
	
	@Override
	String addNewLicenseParams(List<NameValuePair> params) {
		super.addNewLicenseParams(params);
		addTrialCertificate(params);
		return NEW_TRIAL_ENDPOINT;
	}
	
	@Override
	LicenseResponse prolongLicense(boolean remote, License licence) throws IOException {
		try {
			return super.prolongLicense(remote, licence);
		} catch (LicenseException e) {
			clearExpiredTrial();
			throw e;
		}
	}
	
	
	private void clearExpiredTrial() {
		final LicensePeriod trialInfo = getTrialInfo();
		Calendar trialEnd = trialInfo == null ? null : trialInfo.getEndDate();
		// A missing period or end date leaves the code in place.
		if (trialEnd != null && trialEnd.getTimeInMillis() < System.currentTimeMillis()) {
			getSettingsMap().remove(Key.REGISTRATION_CODE);
		}
	}

	
	
	@Override
	String addProlongParams(boolean remote, License license, List<NameValuePair> params) {
		super.addProlongParams(remote, license, params);
		addTrialCertificate(params);
		return PROLONG_TRIAL_ENDPOINT;
	}
	
	@Override
	public LicensePeriod getTrialInfo() {
		return computeTrialPeriod(getActiveTrialLicense());
	}

	private LicensePeriod computeTrialPeriod(License cert) {
		final LicensePeriod trialInfo = localTrialProvider.getTrialInfo();
		if (cert != null) {
			//Use the renewal period configured in the license if present
			Integer renewalDays = (Integer) cert.getAttributes().get(LicenseAttributeKey.RENEWAL_DAYS);
			if (renewalDays != null) {
				return LicensePeriod.withDuration(trialInfo == null ? cert.getStartDate() : trialInfo.getStartDate(), renewalDays);
			}
		}
		return trialInfo;
	}
	
	@Override
	public TrialStatus getTrialStatus() {
		// Without floating availability, the local status is returned as is. A prolonged active or
		// expired trial counts as active while a server trial is held or the local end date lies
		// ahead. An unprolonged trial with a valid registration keeps its status. Otherwise an
		// extension is offered unless more than 30 days have passed since the local start: a start
		// 40 days ago keeps the local status, while 10 days ago gives TRIAL_EXPANSION_AVAILABLE.
		TrialLicense2 local = getLocalTrial();
		TrialStatus internal = local.getTrialStatus();
		
		if (!local.isFloatingAvailable()) {
			return internal;
		}
		
		switch (internal) {
			case TRIAL_ACTIVE:
			case TRIAL_EXPIRED:
				if (local.isProlonged()) {
					//Check the active licence expiry is in future
					if (getActiveTrialLicense() != null) {
						return TrialStatus.TRIAL_ACTIVE;
					} else if (local.getTrialInfo().getEndDate().after(Calendar.getInstance())) {
						return TrialStatus.TRIAL_ACTIVE;
					}
					return internal;
				}

				if (isRegisteredTrialValid()) {
					return internal;
				}
				//Can it be expanded?
				final LicensePeriod extendedTrialInfo = local.getTrialInfo();
				if (extendedTrialInfo != null && extendedTrialInfo.getStartDate() != null) {
					Duration extensionPeriod = new Duration(extendedTrialInfo.getStartDate().getTimeInMillis(), System.currentTimeMillis());
					if (Duration.standardDays(30).isShorterThan(extensionPeriod)) {
						return internal;
					}
				}
				return TrialStatus.TRIAL_EXPANSION_AVAILABLE;
		}
		return internal;
	}
	
	
	private void addTrialCertificate(List<NameValuePair> params) {
		// The local certificate is rebuilt when missing so there are bytes to send; they are
		// encoded with LicenseStringUtil and added as the "trial" parameter.
		if (getLocalTrialCertificate() == null) {
			//If local trial certificate is not present, rebuild it.
			localTrialProvider.loadLicense();
		}
		byte[] serializedCert = localTrialProvider.getLicenseBytes();
        String trialParam = LicenseStringUtil.encode(serializedCert);
        params.add(new BasicNameValuePair("trial", trialParam));
	}

	@Override
	public String getCode() {
		return "ftl";
	}

	@Override
	public String getDisplayName() {
		return UmlLabMessages.Licensing_TrialLicenseType;
	}
	
	@Override
	public boolean checkProlongAnswer(boolean manualTrigger) {
		// A server trial whose end date is still after the current time is marked to be kept; the
		// method answers true in every case.
		License activeLicense = getActiveTrialLicense();
		if (activeLicense != null) {
			// Keep the remote license if it has not yet expired
			if (new DateTime(activeLicense.getEndDate()).isAfter(currentTime())) {
				pendingProlong = ExitBehavior.KEEP;
			}
		}
		return true;
	}

	@Override
	public String buildWebUrl() {
		String redid = (String) getReadOnlySettings().get(Key.REGISTRATION_CODE);
		// The serial in hex, followed by '#' and the registration code when one is set.
		return getLocalTrial().getSerialHex() + (redid == null ? "" : "#" + redid);
	}

	@Override
	public boolean accept(String code) {
		// Accepts the superclass's codes, those of the local provider, and one extra fixed code.
		return super.accept(code) || localTrialProvider.accept(code) || "tlp".equals(code);
	}
}
