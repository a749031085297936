/*
 * Builds, signs and checks trial keys that tie a SHA-1 digest of a user name to an offline period,
 * a floating flag and a block of policy bytes. create makes an instance. sign serializes it
 * through buildPayload and RSA-encrypts the result with a PKCS#8 private key. decrypt and
 * decryptWithDefaultKey reverse this with an X.509 public key and rebuild the instance through
 * parsePayload. buildPayload and parsePayload must keep the same field order, starting with the
 * magic bytes.
 */
package com.velmetia.licensing;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import com.velmetia.licensing.encoding.Base32;
import com.velmetia.obf.key.Key;

public class TrialKey implements Key {
    /**
     * SHA-1 digest of the UTF-8 user name, 20 bytes long; parsePayload reads exactly 20 bytes back
     * and eq compares it byte by byte.
     */
    private final byte[] digest;
    private final byte[] policies;
    /**
     * Stored as a signed 16-bit short, so only -32768..32767 survives a round trip; for example
     * 40000 comes back as -25536.
     */
    private final int offlinePeriod;
    private final boolean floating;

    /**
     * Stores the arrays as given, without copying. Instances come only from create and
     * parsePayload.
     */
    private TrialKey(byte[] digest, byte[] policies, int offlinePeriod, boolean floating) {
        this.digest = digest;
        this.policies = policies;
        this.offlinePeriod = offlinePeriod;
        this.floating = floating;
    }

    private byte[] buildPayload() {
        // The fixed fields take 30 bytes (5+20+2+1+2), which leaves 87 bytes of the 117 for
        // policies; longer policy data throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(117);
        buffer.put(magicBytes());
        buffer.put(digest);
        buffer.putShort((short) offlinePeriod);
        buffer.put(floating ? (byte) 1 : 0);
        // The length prefix tells parsePayload how big the policy array is; it is read back as a
        // signed short.
        buffer.putShort((short) policies.length);
        buffer.put(policies);

        // Copies only the bytes actually written, so the payload is 30 plus the policy length
        // rather than the full 117.
        byte[] data = new byte[buffer.position()];
        buffer.position(0);
        buffer.get(data);
        return data;
    }

    /**
     * Obtain magic bytes
     */
    private static byte[] magicBytes() {
        // An 8-character Base32 string decodes to 5 bytes, which matches the magic size in the
        // sign format.
        return Base32.decodeBase32("TRIALKEY");
    }

    /**
     * Encrypt values provided when TrialKey constructed using private key.
     * <p/>
     * Encoding format is:
     * <pre>
     * magic bytes:          5 bytes
     * name digest:         20 bytes
     * offline period:       2 bytes
     * floating license:     1 byte
     * policies length:      2 bytes
     * policy data:         remaining bytes
     * </pre>
     * Total payload size is no larger than 117 bytes.
     *
     * @param privateKey private key data
     * @return encrypted properties data
     */
    public byte[] sign(byte[] privateKey) {
        byte[] data = buildPayload();
        Cipher cipher = null;
        try {
            // The bare "RSA" transformation leaves mode and padding to the provider's defaults;
            // decrypt asks for the same name so both sides match.
            cipher = Cipher.getInstance("RSA");
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // Encrypting with the private key means only the holder of that key can produce data
            // that decrypt's public key will open.
            cipher.init(Cipher.ENCRYPT_MODE, kf.generatePrivate(spec));
        } catch (NoSuchAlgorithmException e) {
            // Key and provider setup failures become IllegalStateException, while a failure while
            // encrypting becomes IllegalArgumentException that keeps the cause.
            throw new IllegalStateException("RSA algorithm not available");
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException("RSA padding algorithm not available: " + e.getMessage());
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException("Invalid private key data");
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("Invalid private key data");
        }

        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("Error encoding data: " + e.getMessage(), e);
        }
    }

    /**
     * Attempt to decrypt data using embedded public key.
     * <p/>
     * If decryption or parsing fails, an illegal argument exception is thrown.
     *
     * @param data encrypted data to process with public key
     * @return properties object
     */
    public static TrialKey decryptWithDefaultKey(byte[] data) {
        // Delegates with the bytes in PublicKeyHolder.encodedKey, which are used as X.509-encoded
        // key data just like decrypt's key argument.
        return decrypt(data, PublicKeyHolder.encodedKey);
    }

    /**
     * Attempt to decrypt data using supplied public key.
     * <p/>
     * If decryption or parsing fails, an illegal argument exception is thrown.
     *
     * @param data encrypted data to process with public key
     * @param key  public key data
     * @return properties object
     */
    public static TrialKey decrypt(byte[] data, byte[] key) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA");
            X509EncodedKeySpec spec = new X509EncodedKeySpec(key);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // Bad key data gives IllegalStateException here, while bad ciphertext below gives
            // IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, kf.generatePublic(spec));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("RSA algorithm not available");
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException("RSA padding algorithm not available: " + e.getMessage());
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException("Invalid public key data");
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("Invalid public key data");
        }

        byte[] decrypted;
        try {
            // Any exception from doFinal is replaced by an IllegalArgumentException that has only
            // a message; the cause is dropped.
            decrypted = cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid trial properties");
        }

        return parsePayload(decrypted);
    }

    private static TrialKey parsePayload(byte[] data) {
        TrialKey tp = null;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);

            // 1. check if magic bytes match
            byte[] expected = magicBytes();
            for (int i = 0; i < expected.length; i++) {
                // Compares the first 5 bytes one at a time and rejects the payload at the first
                // byte that differs.
                if (expected[i] != buffer.get()) {
                    throw new IllegalArgumentException("Invalid trial properties");
                }
            }

            // 2. construct properties object
            byte[] digest = new byte[20];
            buffer.get(digest);
            int offlinePeriod = buffer.getShort();
            byte floatingB = buffer.get();
            // Only 0 and 1 are accepted; any other flag byte rejects the whole payload.
            if (floatingB != 0l && floatingB != 1l) {
                throw new IllegalArgumentException("Invalid trial properties");
            }
            boolean floating = floatingB != 0 ? true : false;
            // The prefix decides how many policy bytes to read, and any bytes after them are
            // ignored. A prefix longer than the remaining data throws BufferUnderflowException,
            // which is caught below.
            byte[] policies = new byte[buffer.getShort()];
            buffer.get(policies);

            tp = new TrialKey(digest, policies, offlinePeriod, floating);
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Invalid trial properties");
        }
        return tp;
    }

    /**
     * Hashes the UTF-8 bytes of the user name with SHA-1, so the key holds the digest and not the
     * name. The policies array is kept by reference.
     */
    public static TrialKey create(String user, byte[] policies, int offlinePeriod, boolean floating) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 digest algorithm not available");
        }
        try {
            md.update(user.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding not available");
        }
        byte[] dgst = md.digest();
        return new TrialKey(dgst, policies, offlinePeriod, floating);
    }

    /**
     * Hashes name the same way create does and compares all 20 bytes. It returns false at the
     * first mismatch and true only when every byte matches.
     */
    public boolean eq(String name) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 digest algorithm not available");
        }
        try {
            md.update(name.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding not available");
        }
        byte[] dgst = md.digest();
        for (int i = 0; i < dgst.length; i++) {
            if (dgst[i] != digest[i]) {
                return false;
            }
        }
        return true;
    }

    public byte[] getPolicies() {
        // Returns a copy, so callers cannot change this key's policy bytes through the returned
        // array.
        byte[] tmp = new byte[this.policies.length];
        System.arraycopy(this.policies, 0, tmp, 0, tmp.length);
        return tmp;
    }

    public int getOfflinePeriod() {
        return offlinePeriod;
    }

    public boolean isFloating() {
        return floating;
    }

    public String describe() {
        // Leaves out the digest. Policies print as signed byte values, for example [1, -2].
        StringBuilder b = new StringBuilder();
        b.append("floating:       " + floating + "\n");
        b.append("offline period: " + offlinePeriod + "\n");
        b.append("policies:       " + Arrays.toString(policies));
        return b.toString();
    }
}
