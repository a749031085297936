/*
 * Stores license settings objects encrypted in a user-level Preferences node, one byte-array entry
 * per provider and settings format. saveSettings encrypts with an AES key kept in the same node,
 * generating and storing a 128-bit key on the first save. loadSettings instantiates the settings
 * type to get defaults and decrypts the stored entry with them. A missing entry, or a runtime
 * error while reading, yields the defaults. Checked errors are rethrown wrapped in
 * RuntimeException.
 */
package com.velmetia.licensing;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.NoSuchElementException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.KeyGenerator;

import com.velmetia.obf.settings.LicenseMessage;
import com.velmetia.obf.floating.LicenseSettingsBase;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.settings.SettingsBase.SettingKey;

/**
 * Encapsulates access to encrypted settings
 * 
 */
public class SecureSettingsStore {

	/**
	 * The node name gets a suffix only in a dev build, so dev and release builds keep separate
	 * settings and keys.
	 */
	private static final String ROOT_NODE = "com/yul/lp" + (isDevBuild() ? "_dev" : ""); 
	private static final String KEY_NAME = "psk";
	private static final String DEBUG_PROPERTY = "yul_debug";
	private static final int KEY_SIZE = 128;



	private static boolean isDevBuild() {
		// Boolean.getBoolean reads the named system property; the property must be true and the
		// class name must contain the fixed substring.
		return Boolean.TRUE.equals(Boolean.getBoolean(DEBUG_PROPERTY)) && SecureSettingsStore.class.getName().contains("anager");
	}


	/**
	 * Load all settings 
	 */
	<C extends LicenseSettingsBase<C, T>, T extends SettingKey> C loadSettings(BaseLicenseProvider provider, Class<C> type) {
		try {
			// The type needs an accessible no-arg constructor; the fresh instance supplies both
			// the format id and the default values.
			C settings = type.newInstance();
			String formatId = settings.getFormatId();
			return readSettings(settings, getIdPrefix(provider) + formatId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Save all settings 
	 */
	<C extends LicenseSettingsBase<C, T>, T extends SettingKey> void saveSettings(BaseLicenseProvider provider, LicenseSettingsBase<C, T> settings) {
		try {
			Preferences node = preferences();
			String formatId = settings.getFormatId();
			// The entry name is the provider code, an underscore, then the format id, so code
			// "ftl" with format "v2" gives "ftl_v2". A null provider gives the format id alone.
			String keyString =  getIdPrefix(provider) + formatId;
			byte[] keyValue = getKey();
			// An existing key is reused, so entries written earlier stay decryptable.
			if(keyValue == null) {
				keyValue = createKey();
			}
			node.putByteArray(keyString, settings.encrypt(keyValue));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}       
	}

	private static String getIdPrefix(BaseLicenseProvider provider) { 
		return ((provider != null )?(provider.getCode() + "_"):"");
	}

	private <C extends LicenseSettingsBase<C, T>, T extends SettingKey> C readSettings(C defaultSettings, String formatId) 
			throws BackingStoreException, GeneralSecurityException, IOException {
		try {
			byte[] byteValue = preferences().getByteArray(formatId, null);   
			if(byteValue == null) {
				return defaultSettings;// return default preference values
			}
			byte[] keyValue = getKey();
			// A stored entry without a key cannot be decrypted; this runtime exception is caught
			// below, logged, and turned into the defaults.
			if(keyValue == null) {
				throw new NoSuchElementException("Configuration key not found");
			}
			return defaultSettings.decrypt(byteValue, keyValue);
		} catch (RuntimeException ex) {    		
			// Only runtime exceptions are caught here; checked exceptions from the preferences or
			// from decryption propagate to the caller.
			StatusLog.getCurrent().logMessageWithException(LicenseMessage.FAIL_RESTORE_SETTINGS, LicenseManager.encodeExternalStackTrace(ex));
			return defaultSettings;	// in case of failure restoring settings will return default values.
		}      
	}


	private Preferences preferences() throws BackingStoreException, GeneralSecurityException, IOException {
		return Preferences.userRoot().node(ROOT_NODE);
	}

	private byte[] getKey() throws GeneralSecurityException, IOException, BackingStoreException {  
		return preferences().getByteArray(KEY_NAME, null);
	}

	/**
	 * Generates a fresh AES key and stores its encoded bytes under the key entry before returning
	 * them, so later getKey calls find it.
	 */
	private byte[] createKey() throws GeneralSecurityException, IOException, BackingStoreException {  
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(KEY_SIZE);      
		Key key = keyGen.generateKey();
		byte[] value = key.getEncoded();
		preferences().putByteArray(KEY_NAME, value);
		return value;
	}   	
}
