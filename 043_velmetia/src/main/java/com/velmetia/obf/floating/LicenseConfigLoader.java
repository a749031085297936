package com.velmetia.obf.floating;

import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

/**
 * Turns the address of a licence server into the settings of a connection to it.
 */
public final class LicenseConfigLoader {
	private LicenseConfigLoader() {
	}

	/**
	 * A modifiable map holding the server address.
	 */
	public static Map<LicenseSettings.Key, Object> settingsFromUrl(URL url) {
		Map<LicenseSettings.Key, Object> settings = new EnumMap<LicenseSettings.Key, Object>(LicenseSettings.Key.class);
		settings.put(LicenseSettings.Key.SERVER_URL, url.toExternalForm());
		return settings;
	}
}
