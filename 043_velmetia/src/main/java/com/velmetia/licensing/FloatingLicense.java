package com.velmetia.licensing;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import com.velmetia.obf.error.ErrorCode;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.obf.floating.LicenseIOException;
import com.velmetia.obf.floating.LicenseSettingsBase;
import com.velmetia.obf.floating.LicenseSettings;
import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicensePeriod;
import com.velmetia.obf.protocol.LicenseResponse;
import com.velmetia.obf.settings.ExitBehavior;
import com.velmetia.obf.settings.SettingsBase;
import com.velmetia.uml.messages.UmlLabMessages;

/**
 * Borrows licences from a licence server. The server is configured by its address. No licence
 * server is contacted from here: every request for a new or prolonged licence is refused, so this
 * provider never provides a licence.
 */
public class FloatingLicense extends BaseLicenseProvider implements Configurable<LicenseSettings.Key> {
	private static final String NEW_LICENSE_ENDPOINT = "requestlicense/new";
	private static final String PROLONG_LICENSE_ENDPOINT = "requestlicense/prolong";

	private final LicenseManager owner;
	private final LicenseSettingsBase<LicenseSettings, LicenseSettings.Key> settings;

	/**
	 * What is done with a borrowed licence when the program exits; null until decided.
	 */
	protected ExitBehavior pendingProlong;

	/**
	 * Whether a prolongation asks for a long-term licence.
	 */
	private boolean longterm;

	FloatingLicense(LicenseManager owner) {
		super(owner);
		this.owner = owner;
		this.settings = owner.getStore().loadSettings(this, LicenseSettings.class);
	}

	protected LicenseManager getLicenseManager() {
		return owner;
	}

	/**
	 * The settings of the server connection, which may be changed.
	 */
	protected LicenseSettingsBase<LicenseSettings, LicenseSettings.Key> getSettingsMap() {
		return settings;
	}

	protected SettingsBase getReadOnlySettings() {
		return settings;
	}

	public void configure(Map<LicenseSettings.Key, Object> newSettings) {
		settings.putAll(newSettings);
		owner.getStore().saveSettings(this, settings);
	}

	/**
	 * Changes settings named by their keys' names, e.g. KEEPLICENSE_BEHAVIOUR.
	 *
	 * @throws IllegalArgumentException for a name that is no key, or a value of another type
	 */
	public void updateSettings(Map<String, ?> newSettings) {
		Map<LicenseSettings.Key, Object> values = new EnumMap<LicenseSettings.Key, Object>(LicenseSettings.Key.class);
		for (Map.Entry<String, ?> entry : newSettings.entrySet()) {
			values.put(LicenseSettings.Key.valueOf(entry.getKey()), entry.getValue());
		}
		configure(values);
	}

	/**
	 * Whether a licence server is configured.
	 */
	public boolean isServerConfigured() {
		return settings.get(LicenseSettings.Key.SERVER_URL) != null;
	}

	@Override
	public boolean hasValidLicense() {
		return isServerConfigured();
	}

	@Override
	protected License loadLicense() {
		if (!isServerConfigured()) {
			throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorProviderNotConfigured);
		}
		try {
			requestNewLicense();
		} catch (IOException e) {
			throw new LicenseException(e);
		}
		throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorFloatingServerUnavailable);
	}

	/**
	 * Refused: no licence server is contacted.
	 */
	LicenseResponse requestNewLicense() throws IOException {
		throw new LicenseException(UmlLabMessages.Licensing_ErrorFloatingServerUnavailable);
	}

	/**
	 * Refused: no licence server is contacted.
	 */
	LicenseResponse prolongLicense(boolean remote, License licence) throws IOException {
		throw new LicenseException(UmlLabMessages.Licensing_ErrorFloatingServerUnavailable);
	}

	public void setLongterm(boolean longterm) {
		this.longterm = longterm;
	}

	/**
	 * Prolongs the borrowed licence. Refused like every request: no licence server is contacted,
	 * so this always throws.
	 */
	public void prolong() throws LicenseException {
		try {
			prolongLicense(true, getLicense());
		} catch (IOException e) {
			throw new LicenseException(e);
		}
	}

	/**
	 * The period the borrowed licence is valid in, or null while none is borrowed.
	 */
	public LicensePeriod getValidity() {
		License license = getLicense();
		return license == null ? null : LicensePeriod.of(license.getStartDate(), license.getEndDate());
	}

	/**
	 * Adds the parameters of a request for a new licence and returns the endpoint it goes to.
	 */
	String addNewLicenseParams(List<NameValuePair> params) {
		return NEW_LICENSE_ENDPOINT;
	}

	/**
	 * Adds the parameters of a request to prolong a licence and returns the endpoint it goes to.
	 */
	String addProlongParams(boolean remote, License license, List<NameValuePair> params) {
		return PROLONG_LICENSE_ENDPOINT;
	}

	/**
	 * Turns an error the server reported into an exception.
	 */
	void throwServerError(ErrorCode code, String message) throws LicenseIOException {
		throw new LicenseIOException(code + ": " + message);
	}

	/**
	 * The id the server knows this installation by, or null.
	 */
	public String getInstallationUuid() {
		return null;
	}

	/**
	 * Where the licence of this provider comes from.
	 */
	public ChangeEvent getLicenseSource() {
		return getState();
	}

	/**
	 * Decides what happens with a borrowed licence on exit.
	 *
	 * @return whether the decision is made
	 */
	public boolean checkProlongAnswer(boolean manualTrigger) {
		return pendingProlong != null;
	}

	/**
	 * The address of the server's web page for this installation.
	 */
	public String buildWebUrl() {
		Object url = settings.get(LicenseSettings.Key.SERVER_URL);
		return url == null ? "" : url.toString();
	}

	@Override
	public String getTypeCode() {
		return "flp";
	}

	public String getDisplayName() {
		return UmlLabMessages.Licensing_floating;
	}

	public String getTypeName() {
		return getDisplayName();
	}
}
