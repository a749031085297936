package com.velmetia.obf.license;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicenseAttributes;
import com.velmetia.obf.product.ProductCode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads licences from signed licence data. The data hold the length of the licence record, the
 * record and its SHA256withRSA signature; a licence is only read when the signature verifies with
 * the vendor's public key. The default parser has no public key and reads no licence.
 */
public class LicenseParser {
	static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	static final int FORMAT_VERSION = 1;

	private final byte[] publicKey;

	public LicenseParser() {
		this(new byte[0]);
	}

	/**
	 * @param publicKey the X.509 encoded RSA public key the data must be signed for
	 */
	public LicenseParser(byte[] publicKey) {
		this.publicKey = publicKey.clone();
	}

	/**
	 * @throws LicenseException if the data are not a licence signed for the public key
	 */
	public License parse(byte[] data) {
		return read(verify(data));
	}

	/**
	 * The record of signed data.
	 *
	 * @throws LicenseException if the signature does not verify
	 */
	byte[] verify(byte[] data) {
		if (publicKey.length == 0) {
			throw new LicenseException("No public key to verify licence data");
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			byte[] record = new byte[in.readInt()];
			in.readFully(record);
			byte[] signature = new byte[in.available()];
			in.readFully(signature);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			verifier.update(record);
			if (!verifier.verify(signature)) {
				throw new LicenseException("Invalid licence signature");
			}
			return record;
		} catch (IOException e) {
			throw new LicenseException("Corrupt licence data", e);
		} catch (GeneralSecurityException e) {
			throw new LicenseException("Licence data cannot be verified", e);
		}
	}

	private static License read(byte[] record) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			if (in.readInt() != FORMAT_VERSION) {
				throw new LicenseException("Unknown licence format");
			}
			ProductCode product = ProductCode.values()[in.readInt()];
			License.ClientType type = License.ClientType.values()[in.readInt()];
			long serial = in.readLong();
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(in.readLong());
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(in.readLong());
			Map<LicenseAttributes.LicenseAttributeKey, Object> attributes = new EnumMap<LicenseAttributes.LicenseAttributeKey, Object>(
					LicenseAttributes.LicenseAttributeKey.class);
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				LicenseAttributes.LicenseAttributeKey key = LicenseAttributes.LicenseAttributeKey.values()[in.readInt()];
				attributes.put(key, in.readBoolean() ? (Object) Integer.valueOf(in.readInt()) : Boolean.valueOf(in.readBoolean()));
			}
			return new License(product, type, serial, start, end, new LicenseAttributes(attributes));
		} catch (IOException e) {
			throw new LicenseException("Corrupt licence record", e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new LicenseException("Corrupt licence record", e);
		}
	}
}
