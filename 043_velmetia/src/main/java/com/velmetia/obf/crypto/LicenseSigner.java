package com.velmetia.obf.crypto;

import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicenseAttributes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

/**
 * Writes a licence as signed licence data, in the form the licence parser reads: the length of the
 * licence record, the record and its SHA256withRSA signature.
 */
public class LicenseSigner {
	private final byte[] privateKey;

	/**
	 * @param privateKey the PKCS#8 encoded RSA private key to sign with
	 */
	public LicenseSigner(byte[] privateKey) {
		this.privateKey = privateKey.clone();
	}

	/**
	 * @throws GeneralSecurityException if the key cannot sign
	 */
	public byte[] sign(License license) throws GeneralSecurityException {
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
		try {
			byte[] record = record(license);
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(key);
			signer.update(record);
			byte[] signature = signer.sign();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(record.length);
			out.write(record);
			out.write(signature);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] record(License license) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeInt(license.getProductCode().ordinal());
		out.writeInt(license.getClientType().ordinal());
		out.writeLong(license.getSerialNumber());
		out.writeLong(license.getStartDate().getTimeInMillis());
		out.writeLong(license.getEndDate().getTimeInMillis());
		Map<LicenseAttributes.LicenseAttributeKey, Object> attributes = license.getAttributes().asMap();
		out.writeInt(attributes.size());
		for (Map.Entry<LicenseAttributes.LicenseAttributeKey, Object> entry : attributes.entrySet()) {
			out.writeInt(entry.getKey().ordinal());
			if (entry.getValue() instanceof Integer) {
				out.writeBoolean(true);
				out.writeInt(((Integer) entry.getValue()).intValue());
			} else {
				out.writeBoolean(false);
				out.writeBoolean(Boolean.TRUE.equals(entry.getValue()));
			}
		}
		out.close();
		return bytes.toByteArray();
	}
}
