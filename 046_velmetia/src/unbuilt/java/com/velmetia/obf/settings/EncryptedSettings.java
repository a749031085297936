package com.velmetia.obf.settings;

import com.velmetia.obf.config.TypedSettings;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A type-safe settings object that can be encrypted.
 *
 * @param <C> The class with the actual settings.
 */
public abstract class EncryptedSettings<C extends EncryptedSettings<C, T>, T extends TypedSettings.Key> extends TypedSettings<T> {

    public EncryptedSettings() {
        super();
    }

    public EncryptedSettings(TypedSettings<T> delegate) {
        super(delegate);
    }

    public EncryptedSettings(byte[] bytes) {
        super(bytes);
    }

    /**
     * Encrypts this setting object
     *
     * @param key The secret key
     * @return The encrypted payload of this object
     * @throws GeneralSecurityException Thrown if cannot be encrypted
     */
    public byte[] encrypt(byte[] key) throws GeneralSecurityException {
        byte[] msg = toBytes(8 * 1024, false);
        if (key == null) return msg;
        final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(msg);
    }

    /**
     * Decrypts an encrypted setting object
     *
     * @param encrypted The encrypted bytes
     * @param key       The secret key
     * @return The decrypted object
     * @throws IllegalArgumentException Thrown if cannot be decrypted
     */
    public C decrypt(byte[] encrypted, byte[] key) {
        try {
            byte[] msg = encrypted;
            if (key != null) {
                final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                msg = cipher.doFinal(encrypted);
            }
            return fromBytes(msg);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot restore configuration", e);
        }
    }

    protected abstract C fromBytes(byte[] msg);

    public abstract String getTypeCode();

}
