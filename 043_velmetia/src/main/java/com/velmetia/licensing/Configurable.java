package com.velmetia.licensing;

import java.util.Map;

import com.velmetia.obf.settings.SettingsBase.SettingKey;

/**
 * Advanced configuration API
 * 
 */
public interface Configurable<T extends SettingKey> {
	
	/**
	 * Apply the specified settings
	 */	
	void configure(Map<T, Object> settings);
}
