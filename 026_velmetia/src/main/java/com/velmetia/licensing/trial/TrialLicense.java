/*
 * Holds trial license terms (a SHA-1 digest of a secret, an offline period, a floating flag and
 * policy bytes) and converts them to and from an RSA-encrypted byte form. create builds a license
 * from a plain secret, and encode serializes it and encrypts it with a PKCS#8 private key.
 * fromBytes or decrypt reverse this with an X.509 public key and parse the result. matchesSecret
 * then checks a candidate secret against the stored digest, so the secret itself is never kept.
 */
package com.velmetia.licensing.trial;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import com.velmetia.obf.util.Base32;

public class TrialLicense {

	/**
	 * SHA-1 output is 20 bytes, the fixed length that deserialize reads back.
	 */
	private final byte[] digest;

	private final byte[] policies;

	private final int offlinePeriod;

	private final boolean floating;

	private TrialLicense(byte[] digest, byte[] policies, int offlinePeriod,
			boolean floating) {
		this.digest = digest;
		this.policies = policies;
		this.offlinePeriod = offlinePeriod;
		this.floating = floating;
	}

	private byte[] serialize() {
		// Layout is the header, the 20-byte digest, the offline period as a short, floating as one
		// byte 0 or 1, the policy length as a short, then the policies; policies too long for the
		// 117-byte buffer make put throw BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(117);
		buf.put(getHeader());
		buf.put(digest);
		// The cast keeps only the low 16 bits and getShort reads them as signed, so 40000 comes
		// back as -25536; only values from -32768 to 32767 survive the round trip.
		buf.putShort((short) offlinePeriod);
		buf.put(floating ? (byte) 1 : 0);
		buf.putShort((short) policies.length);
		buf.put(policies);
		// Copies only the bytes written up to the current position, so the result is not padded to
		// 117 bytes.
		byte[] data = new byte[buf.position()];
		buf.position(0);
		buf.get(data);
		return data;
	}

	private static byte[] getHeader() {
		return Base32.decode("TRIALKEY");
	}

	public byte[] encode(byte[] privateKeyBytes) {
		byte[] data = serialize();
		Cipher cipher;
		try {
			// Any setup failure is reported as IllegalStateException; a failure of doFinal itself
			// becomes IllegalArgumentException below and keeps its cause.
			cipher = Cipher.getInstance("RSA");
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Key privateKey = keyFactory.generatePrivate(keySpec);
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("RSA algorithm not available");
		}
		catch (NoSuchPaddingException e) {
			throw new IllegalStateException("RSA padding algorithm not available: " + e.getMessage());
		}
		catch (InvalidKeySpecException e) {
			throw new IllegalStateException("Invalid private key data");
		}
		catch (InvalidKeyException e) {
			throw new IllegalStateException("Invalid private key data");
		}
		try {
			byte[] encrypted = cipher.doFinal(data);
			return encrypted;
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Error encoding data: " + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts against the public key bytes held in PublicKeyData; decrypt describes how failures
	 * are reported.
	 */
	public static TrialLicense fromBytes(byte[] data) {
		byte[] keyData = PublicKeyData.publicKeyBytes;
		return decrypt(data, keyData);
	}

	public static TrialLicense decrypt(byte[] data, byte[] keyData) {
		Cipher cipher2;
		try {
			cipher2 = Cipher.getInstance("RSA");
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Key publicKey = keyFactory.generatePublic(keySpec);
			cipher2.init(Cipher.DECRYPT_MODE, publicKey);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("RSA algorithm not available");
		}
		catch (NoSuchPaddingException e) {
			throw new IllegalStateException("RSA padding algorithm not available: " + e.getMessage());
		}
		catch (InvalidKeySpecException e) {
			throw new IllegalStateException("Invalid public key data");
		}
		catch (InvalidKeyException e) {
			throw new IllegalStateException("Invalid public key data");
		}
		byte[] decrypted = null;
		try {
			// Any decryption failure, such as a wrong key or bad padding, is reported as
			// IllegalArgumentException without the cause.
			decrypted = cipher2.doFinal(data);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Invalid trial properties");
		}
		return deserialize(decrypted);
	}

	private static TrialLicense deserialize(byte[] decrypted) {
		try {
			ByteBuffer buf2 = ByteBuffer.wrap(decrypted);
			byte[] header = getHeader();
			// Each header byte must match in order; a mismatch or too little data rejects the
			// input.
			for (int i = 0; i < header.length; i++) {
				if (header[i] != buf2.get())
					throw new IllegalArgumentException("Invalid trial properties");
			}
			byte[] digest = new byte[20];
			buf2.get(digest);

			int offlinePeriod = buf2.getShort();
			byte floatingByte = buf2.get();
			// Only 0 or 1 is accepted for the floating byte, matching what serialize writes; any
			// other value rejects the input.
			if (floatingByte == 0 || floatingByte == 1) {
				boolean floating = floatingByte != 0;
				byte[] policies = new byte[buf2.getShort()];
				buf2.get(policies);

				// Any bytes after the policies are left unread.
				return new TrialLicense(digest, policies, offlinePeriod, floating);
			}
			else {
				throw new IllegalArgumentException("Invalid trial properties");
			}
		}
		catch (BufferUnderflowException e) {
			// A record shorter than its fields or its declared policy length ends up here and is
			// reported as invalid.
			throw new IllegalArgumentException("Invalid trial properties");
		}
	}

	public static TrialLicense create(String secret, byte[] policies,
			int offlinePeriod, boolean floating) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-1 digest algorithm not available");
		}
		try {
			// The secret's UTF-8 bytes are hashed, and matchesSecret repeats these steps, so the
			// same text yields the same digest.
			digest.update(secret.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF-8 encoding not available");
		}
		byte[] digestBytes = digest.digest();
		return new TrialLicense(digestBytes, policies, offlinePeriod, floating);
	}

	public boolean matchesSecret(String secret) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-1 digest algorithm not available");
		}
		try {
			digest.update(secret.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF-8 encoding not available");
		}
		byte[] digestBytes = digest.digest();
		// Compares the digests byte by byte and returns false at the first difference.
		for (int i = 0; i < digestBytes.length; i++) {
			if (digestBytes[i] != this.digest[i])
				return false;
		}
		return true;
	}

	public byte[] getPolicies() {
		// Returns a copy, so callers cannot change the stored policies.
		byte[] result = new byte[policies.length];
		System.arraycopy(policies, 0, result, 0, result.length);
		return result;
	}

	public int getOfflinePeriod() {
		return offlinePeriod;
	}

	public boolean isFloating() {
		return floating;
	}

	public String toDisplayString() {
		StringBuilder sb = new StringBuilder();
		sb.append("floating:       " + floating + "\n");
		sb.append("offline period: " + offlinePeriod + "\n");
		sb.append("policies:       " + Arrays.toString(policies));
		return sb.toString();
	}
}
