package com.velmetia.licensing;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.NoSuchElementException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.velmetia.obf.crypto.Keys;
import com.velmetia.obf.logging.Logger2;
import com.velmetia.obf.settings.EncryptedSettings;
import com.velmetia.obf.settings.LicenseMessage;

/**
 * Stores and gets settings using a platform-specific mechanism. On Windows, it may
 * utilize user-level registry settings that can provide per-application storage
 * of data. On Mac, it may use {@code ~/Library/Preferences}.
 */
public class SettingsStore {

  /**
   * The node in the user root preferences.
   */
  private static final String nodePath;

  /**
   * Entry name of the stored AES key, kept in the same node as the settings. No settings key may
   * equal it, or a save would overwrite the key.
   */
  private static final String preferenceKey = "psk";

  /**
   * The system property that enables the development preferences node.
   */
  private static final String debugProperty = "yul_debug";

  /**
   * The key size in bits for the stored (persisted) key.
   */
  private static final int keySize = 128;

  static {
    // Resolved once at class load, so setting the debug property later has no effect on the node
    // used.
    String path = "com/yul/lp";
    if (Boolean.TRUE.equals(Boolean.getBoolean(debugProperty))) {
      // Only if the name of this class contains "anager".
      if (SettingsStore.class.getName().contains("anager")) path += "_dev";
    }
    nodePath = path;
  }

  /**
   * Read the settings for the given class.
   *
   * @param  <C>   the type of the implementation of the settings data.
   * @param  <T>   the type of the implementation of the settings
   *         encryption key.
   * @param  appId the identifier of the entity the settings are for.
   * @param  type  the class type of the instantiated settings
   *               object.
   * @return the settings object.
   */
  <C extends EncryptedSettings<C, T>, T extends Keys.Key> EncryptedSettings<C, T> load(String appId,
      Class<C> type) {
    // The type needs a public no-argument constructor. The key is the type code, prefixed by appId
    // and an underscore when appId is given: appId "a1" with type code "tc" gives "a1_tc", and a
    // null appId gives "tc". Any checked failure is rethrown unchecked.
    C tempObject = null;
    try {
      tempObject = type.newInstance();
      String key = tempObject.getTypeCode();
      return restore(tempObject, (appId != null ? appId + "_" : "") + key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  <C extends EncryptedSettings<C, T>, T extends Keys.Key> void save(
      String appId, EncryptedSettings<C, T> settings) {
    try {
      Preferences pref = this.getPreferences();
      String key = (appId != null ? appId + "_" : "") + settings.getTypeCode();
      // The AES key is created on the first save only and reused afterwards; entries written with
      // it become unreadable if it is removed.
      byte[] secretKey = getStoredKey();
      if (secretKey == null) secretKey = createKey();
      pref.putByteArray(key, settings.encrypt(secretKey));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private <C extends EncryptedSettings<C, T>, T extends Keys.Key> C restore(
      C original, String key)
          throws BackingStoreException, GeneralSecurityException, IOException {
    try {
      // An absent entry returns the fresh default instance from load. An entry without a stored
      // key throws here, is caught below, is logged and also yields the default.
      byte[] prefById = getPreferences().getByteArray(key, null);
      if (prefById == null) return original; // nothing to restore

      byte[] secret = getStoredKey();
      if (secret == null) throw new NoSuchElementException("Configuration key not found");
      return original.decrypt(prefById, secret);
    } catch (RuntimeException e) {
      // restoring failed
      Logger2.getInstance().report(
          LicenseMessage.FAIL_RESTORE_SETTINGS,
          LicenseManager.sanitizeStackTrace(e));
      return original;
    }
  }

  private Preferences getPreferences()
      throws BackingStoreException, GeneralSecurityException, IOException {
    // Get the preferences node
    return Preferences.userRoot().node(nodePath);
  }

  /**
   * Gets the stored key, to be used for storing
   * the settings encrypted in the Preferences API.
   *
   * @return The byte array of the secret key used for encryption, or
   *         {@code null} if no key has been stored yet.
   */
  private byte[] getStoredKey()
      throws GeneralSecurityException, IOException, BackingStoreException {
    byte[] key = getPreferences().getByteArray(preferenceKey, null);
    return key;
  }

  /**
   * Creates and saves to preference a new AES key.
   *
   * @return The newly created key.
   */
  private byte[] createKey()
      throws GeneralSecurityException, IOException, BackingStoreException {
    // 128-bit AES, so the stored key is 16 bytes.
    KeyGenerator gen = KeyGenerator.getInstance("AES");
    gen.init(keySize);
    SecretKey key = gen.generateKey();
    byte[] keyEncoded = key.getEncoded();

    Preferences pref = getPreferences();
    pref.putByteArray(preferenceKey, keyEncoded);

    return keyEncoded;
  }

}
