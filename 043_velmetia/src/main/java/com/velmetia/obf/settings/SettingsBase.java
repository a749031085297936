package com.velmetia.obf.settings;

/**
 * Settings kept under typed keys.
 */
public interface SettingsBase {
	/**
	 * A key of the settings, with the type and default of its value.
	 */
	interface SettingKey {
		Class<?> getType();

		Object getDefaultValue();
	}

	boolean contains(SettingKey key);

	/**
	 * The value under the key, or the key's default.
	 */
	Object get(SettingKey key);
}
