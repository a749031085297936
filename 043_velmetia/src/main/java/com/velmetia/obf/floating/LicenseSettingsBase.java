package com.velmetia.obf.floating;

import com.velmetia.obf.settings.SettingsBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings of the licensing, stored encrypted. The keys are the constants of an enum; a value must
 * be of its key's type (Long, Short, Byte, Integer, Boolean, String or byte[]). The stored form starts
 * with the format id, followed by the values with their key's ordinal; encrypted, it is AES in CBC
 * mode with the IV in front.
 *
 * @param <C> the concrete settings class
 * @param <K> its keys
 */
public abstract class LicenseSettingsBase<C, K extends SettingsBase.SettingKey> implements SettingsBase {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final Map<Integer, Object> values = new TreeMap<Integer, Object>();

	protected LicenseSettingsBase() {
	}

	/**
	 * Reads the settings from their stored form.
	 *
	 * @throws IllegalArgumentException if the data are not settings of this format
	 */
	protected LicenseSettingsBase(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (!getFormatId().equals(in.readUTF())) {
				throw new IllegalArgumentException("Not settings of format " + getFormatId());
			}
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int index = in.readInt();
				values.put(Integer.valueOf(index), readValue(in, keyAt(index).getType()));
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Corrupt settings of format " + getFormatId(), e);
		}
	}

	/**
	 * Copies the values of other settings of the same keys.
	 */
	protected LicenseSettingsBase(SettingsBase other) {
		if (other instanceof LicenseSettingsBase<?, ?>) {
			values.putAll(((LicenseSettingsBase<?, ?>) other).values);
		}
	}

	/**
	 * The id of the settings' format; settings of different formats are stored apart.
	 */
	public abstract String getFormatId();

	/**
	 * The key with the given ordinal.
	 */
	public abstract SettingsBase.SettingKey keyAt(int index);

	/**
	 * New settings of the concrete class, read from their stored form.
	 */
	protected abstract LicenseSettingsBase fromBytes(byte[] data);

	public boolean contains(SettingsBase.SettingKey key) {
		return values.containsKey(indexOf(key));
	}

	public Object get(SettingsBase.SettingKey key) {
		Integer index = indexOf(key);
		return values.containsKey(index) ? values.get(index) : key.getDefaultValue();
	}

	/**
	 * @throws IllegalArgumentException if the value is not of the key's type
	 */
	public void put(K key, Object value) {
		if (value != null && !key.getType().isInstance(value)) {
			throw new IllegalArgumentException(key + " takes " + key.getType().getSimpleName() + ", not " + value);
		}
		values.put(indexOf(key), value);
	}

	public void putAll(Map<K, Object> newValues) {
		for (Map.Entry<K, Object> entry : newValues.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public void remove(K key) {
		values.remove(indexOf(key));
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(getFormatId());
			int count = 0;
			for (Object value : values.values()) {
				if (value != null) {
					count++;
				}
			}
			out.writeInt(count);
			for (Map.Entry<Integer, Object> entry : values.entrySet()) {
				if (entry.getValue() != null) {
					out.writeInt(entry.getKey().intValue());
					writeValue(out, entry.getValue());
				}
			}
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(byte[] key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(toBytes());
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the data cannot be decrypted into settings of this format
	 */
	@SuppressWarnings("unchecked")
	public C decrypt(byte[] encrypted, byte[] key) {
		try {
			if (encrypted.length < IV_LENGTH) {
				throw new IllegalArgumentException("Encrypted settings too short");
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(encrypted, 0, IV_LENGTH));
			return (C) fromBytes(cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot decrypt settings of format " + getFormatId(), e);
		}
	}

	private static Integer indexOf(SettingsBase.SettingKey key) {
		return Integer.valueOf(((Enum<?>) key).ordinal());
	}

	private static void writeValue(DataOutputStream out, Object value) throws IOException {
		if (value instanceof Long) {
			out.writeLong(((Long) value).longValue());
		} else if (value instanceof Short) {
			out.writeShort(((Short) value).shortValue());
		} else if (value instanceof Byte) {
			out.writeByte(((Byte) value).byteValue());
		} else if (value instanceof Integer) {
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof Boolean) {
			out.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof String) {
			out.writeUTF((String) value);
		} else if (value instanceof byte[]) {
			out.writeInt(((byte[]) value).length);
			out.write((byte[]) value);
		} else {
			throw new IOException("Unsupported setting value " + value);
		}
	}

	private static Object readValue(DataInputStream in, Class<?> type) throws IOException {
		if (type == Long.class) {
			return Long.valueOf(in.readLong());
		} else if (type == Short.class) {
			return Short.valueOf(in.readShort());
		} else if (type == Byte.class) {
			return Byte.valueOf(in.readByte());
		} else if (type == Integer.class) {
			return Integer.valueOf(in.readInt());
		} else if (type == Boolean.class) {
			return Boolean.valueOf(in.readBoolean());
		} else if (type == String.class) {
			return in.readUTF();
		} else if (type == byte[].class) {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		}
		throw new IOException("Unsupported setting type " + type);
	}
}
