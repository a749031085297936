package com.velmetia.obf.floating;

import com.velmetia.obf.settings.SettingsBase;

/**
 * The settings of a licence server connection.
 */
public class LicenseSettings extends LicenseSettingsBase<LicenseSettings, LicenseSettings.Key> {
	public enum Key implements SettingsBase.SettingKey {
		/** The address of the licence server. */
		SERVER_URL(String.class),
		/** The code the user registered a trial with. */
		REGISTRATION_CODE(String.class),
		/** What is done with a borrowed licence on exit without asking: an ExitBehavior's persisted value. */
		KEEPLICENSE_BEHAVIOUR(Byte.class);

		private final Class<?> type;

		private Key(Class<?> type) {
			this.type = type;
		}

		public Class<?> getType() {
			return type;
		}

		public Object getDefaultValue() {
			return null;
		}
	}

	public LicenseSettings() {
	}

	public LicenseSettings(byte[] data) {
		super(data);
	}

	@Override
	public String getFormatId() {
		return "flc";
	}

	@Override
	public Key keyAt(int index) {
		return Key.values()[index];
	}

	@Override
	protected LicenseSettings fromBytes(byte[] data) {
		return new LicenseSettings(data);
	}
}
