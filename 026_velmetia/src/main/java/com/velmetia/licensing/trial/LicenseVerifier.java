package com.velmetia.licensing.trial;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.velmetia.licensing.error.CorruptLicenseException;
import com.velmetia.licensing.error.LicenseException;
import com.velmetia.obf.util.Base32;

/**
 * Verifies and reads {@link License} instances.
 */
public final class LicenseVerifier {
    private final Key publicKey;

    /**
     * Creates a new instance with the built-in public key.
     */
    public LicenseVerifier() {
        this(PublicKeyData.publicKeyBytes);
    }

    /**
     * Creates a new instance with the given public key.
     */
    public LicenseVerifier(byte[] publicBytes) {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicBytes);
            publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (GeneralSecurityException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Reads and verifies license data from its binary form.
     * <p>
     * Both RSA-only and hybrid (RSA + AES) encrypted licenses are recognized.
     *
     * @param in binary representation of license
     * @return license instance, never {@code null}
     * @throws CorruptLicenseException on any integrity error
     */
    public License readLicense(byte[] in) {
        // longer than one RSA block - hybrid crypto
        if (in.length > RSA_BLOCK_SIZE) return License.parseData(decryptHybrid(in), false);

        // RSA only license format
        byte[] plain = decryptRsa(in);
        return License.parseData(plain, plain.length == License.MAX_PLAIN_LENGTH);
    }

    private byte[] decryptHybrid(byte[] in) {
        try {
            int rsaLength = RSA_BLOCK_SIZE;

            // first part contains AES key and checksum, encrypted with RSA
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] keyChk = rsa.doFinal(in, 0, rsaLength);

            int aesKeyLength = 128 / 8;
            int chkLength = keyChk.length - aesKeyLength;
            if (keyChk.length != 36) throw new CorruptLicenseException();

            byte[] aesKey = new byte[aesKeyLength];
            byte[] checksum = new byte[chkLength];
            System.arraycopy(keyChk, 0, aesKey, 0, aesKeyLength);
            System.arraycopy(keyChk, aesKeyLength, checksum, 0, chkLength);

            // decrypt with AES
            Cipher aes = Cipher.getInstance("AES");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            byte[] decrypted = aes.doFinal(in, rsaLength, in.length - rsaLength);

            // merge decrypted data and checksum
            byte[] retval = new byte[decrypted.length + checksum.length];
            System.arraycopy(decrypted, 0, retval, 0, decrypted.length);
            System.arraycopy(checksum, 0, retval, decrypted.length, checksum.length);
            return retval;
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseException(e);
        } catch (InvalidKeyException e) {
            throw new LicenseException(e);
        } catch (PatternSyntaxException e) {
            throw new CorruptLicenseException();
        } catch (GeneralSecurityException e) {
            throw new CorruptLicenseException();
        }
    }

    private byte[] decryptRsa(byte[] in) {
        try {
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, publicKey);
            return rsa.doFinal(in);
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseException(e);
        } catch (InvalidKeyException e) {
            throw new LicenseException(e);
        } catch (PatternSyntaxException e) {
            throw new CorruptLicenseException();
        } catch (GeneralSecurityException e) {
            throw new CorruptLicenseException();
        }
    }

    /**
     * Reads and verifies license data from its Base32 representation.
     *
     * @param text Base32 encoded string of license
     * @return license instance, never {@code null}
     * @throws CorruptLicenseException on any integrity error
     * @see #readLicense(byte[])
     * @see com.velmetia.obf.util.Base32
     */
    public License readLicenseText(String text) {
        return readLicense(Base32.decode(text));
    }


    public final static int RSA_BLOCK_SIZE = 128;
}
