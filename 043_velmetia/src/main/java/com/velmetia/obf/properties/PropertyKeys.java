package com.velmetia.obf.properties;

import com.velmetia.obf.settings.SettingsBase;

/**
 * Keys of the licence settings that the user enters.
 */
public final class PropertyKeys {

	private PropertyKeys() {
	}

	/**
	 * The licence key entered in the preferences: a key, or the address of a licence server.
	 */
	public enum LicenseKeySetting implements SettingsBase.SettingKey {
		LICENSE_KEY(String.class);

		private final Class<?> type;

		private LicenseKeySetting(Class<?> type) {
			this.type = type;
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public Object getDefaultValue() {
			return null;
		}
	}
}
