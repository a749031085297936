package com.velmetia.obf.license;

import com.velmetia.obf.exception.LicenseException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The licence property a bundle ships: which bundle it is for, the features it grants, for how
 * many days, and whether through a licence server. Properties are signed licence data; the default
 * licence parser verifies them and has no public key, so no property is read.
 */
public final class LicenseProperty {
	private final String bundleName;
	private final boolean floating;
	private final int durationDays;
	private final byte[] features;

	private LicenseProperty(String bundleName, boolean floating, int durationDays, byte[] features) {
		this.bundleName = bundleName;
		this.floating = floating;
		this.durationDays = durationDays;
		this.features = features;
	}

	/**
	 * @throws LicenseException if the data are no verified licence property
	 */
	public static LicenseProperty parse(byte[] data) {
		byte[] record = new LicenseParser().verify(data);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			String bundleName = in.readUTF();
			boolean floating = in.readBoolean();
			int durationDays = in.readInt();
			byte[] features = new byte[in.readInt()];
			in.readFully(features);
			return new LicenseProperty(bundleName, floating, durationDays, features);
		} catch (IOException e) {
			throw new LicenseException("Corrupt licence property", e);
		}
	}

	public boolean isForBundle(String symbolicName) {
		return bundleName.equals(symbolicName);
	}

	public boolean isFloating() {
		return floating;
	}

	public int getDurationDays() {
		return durationDays;
	}

	/**
	 * The ids of the licence scopes the property grants.
	 */
	public byte[] getFeatures() {
		return features.clone();
	}

	public String toDisplayString() {
		StringBuilder result = new StringBuilder();
		result.append("bundle: ").append(bundleName).append('\n');
		result.append("floating: ").append(floating).append('\n');
		result.append("days: ").append(durationDays).append('\n');
		result.append("features:");
		for (byte feature : features) {
			result.append(' ').append(feature);
		}
		return result.toString();
	}
}
