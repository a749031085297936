package com.velmetia.licensing;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.velmetia.obf.error.ErrorCode;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.obf.floating.LicenseIOException;
import com.velmetia.obf.floating.LicenseSettingsBase;
import com.velmetia.obf.floating.LicenseSettings;
import com.velmetia.obf.license.LicenseParser;
import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicensePeriod;
import com.velmetia.obf.protocol.LicenseResponse;
import com.velmetia.obf.settings.ExitBehavior;
import com.velmetia.obf.settings.SettingsBase;
import com.velmetia.uml.messages.UmlLabMessages;

/**
 * Borrows licences from a licence server. The server is configured by its address; a request for a
 * new or prolonged licence is posted to an endpoint below it, with the parameters as a form. An
 * answer with an error status is the server's refusal ("CODE message", the code an ErrorCode's
 * name); any other answer holds signed licence data, read as any licence is.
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
			return new LicenseParser().parse(requestNewLicense().getLicenseData());
		} catch (LicenseIOException e) {
			throw new LicenseExpiredException(e.getMessage(), e);
		} catch (IOException e) {
			throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorFloatingServerUnavailable, e);
		}
	}

	/**
	 * Asks the server for a new licence.
	 */
	LicenseResponse requestNewLicense() throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return post(addNewLicenseParams(params), params);
	}

	/**
	 * Asks the server to prolong the licence.
	 */
	LicenseResponse prolongLicense(boolean remote, License licence) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return post(addProlongParams(remote, licence, params), params);
	}

	/**
	 * Posts the parameters, with the installation's id where there is one, to the endpoint below
	 * the server's address.
	 */
	private LicenseResponse post(String endpoint, List<NameValuePair> params) throws IOException {
		String server = (String) settings.get(LicenseSettings.Key.SERVER_URL);
		URL url = new URL(new URL(server.endsWith("/") ? server : server + "/"), endpoint);
		String uuid = getInstallationUuid();
		if (uuid != null) {
			params.add(new BasicNameValuePair("uuid", uuid));
		}
		try (FallbackHttpClient client = new FallbackHttpClient(url, true)) {
			HttpPost request = new HttpPost(url.toURI());
			request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
			HttpResponse response = client.execute(request);
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String message = new String(body, StandardCharsets.UTF_8).trim();
				String[] parts = message.split("\\s+", 2);
				ErrorCode code = ErrorCode.NO_LICENSE_AVAILABLE;
				for (ErrorCode c : ErrorCode.values()) {
					if (c.name().equals(parts[0])) {
						code = c;
						message = parts.length > 1 ? parts[1] : "";
					}
				}
				throwServerError(code, message.isEmpty() ? UmlLabMessages.Licensing_ErrorInvalidFloatingRequest : message);
			}
			return new LicenseResponse(body);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void setLongterm(boolean longterm) {
		this.longterm = longterm;
	}

	/**
	 * Prolongs the borrowed licence at the server.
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
		throw new LicenseIOException(message);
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
