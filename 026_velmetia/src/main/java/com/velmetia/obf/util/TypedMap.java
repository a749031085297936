/*
 * Holds values keyed by Field constants and converts them to and from a compact byte form. Each
 * Field supplies its Java type, a default and an ordinal, and subclasses map ordinals back to
 * fields through fieldAt. setField checks types, getValue falls back to defaults, and toBytes
 * writes entries in insertion order, each as a one-byte tag of ordinal + 1 and then its value. The
 * byte[] constructor reads tags until a zero tag or the end of data. Numbers use ByteBuffer's
 * big-endian layout, and strings and arrays carry a one-byte unsigned length.
 */
package com.velmetia.obf.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class TypedMap<T extends TypedMap.Field> {
	
	/**
	 * ISO-8859-1 uses one byte per character, so a string's byte length is its character count.
	 */
	private static final String CHARSET_NAME = "ISO8859_1";

	/**
	 * getType drives both setField's check and read decoding; ordinal must round-trip through
	 * fieldAt to the same field.
	 */
	public interface Field {
		
		public Class<?> getType();
		
		public Object getDefaultValue();
		
		public int ordinal();
		
	}
	
	/**
	 * Insertion order is kept, and it is the order in which toBytes writes fields.
	 */
	private final Map<T, Object> values;
	
	public TypedMap() {
		this.values = new LinkedHashMap<T, Object>();
	}
	
	/**
	 * Entries are copied without setField's null or type checks; the value objects themselves are
	 * shared.
	 */
	public TypedMap(final Map<T, ?> values) {
		this.values = new LinkedHashMap<T, Object>();
		for (Map.Entry<T, ?> e : values.entrySet()) {
			this.values.put(e.getKey(), e.getValue());
		}
	}
	
	/**
	 * Shallow copy: array values end up shared between both maps.
	 */
	public TypedMap(final TypedMap<T> values) {
		this.values = new LinkedHashMap<T, Object>();
		for (Map.Entry<T, ?> e : values.values.entrySet()) {
			this.values.put(e.getKey(), e.getValue());
		}
	}
	
	/**
	 * Parses fields until readField returns null. fieldAt runs here, before a subclass constructor
	 * body, so it must not depend on subclass instance fields.
	 */
	public TypedMap(final byte[] data) {
		final ByteBuffer b = ByteBuffer.wrap(data);
		this.values = new LinkedHashMap<T, Object>();
		while (readField(b, values) != null);
	}
	
	public boolean hasField (final Field field) {
		return this.values.containsKey(field);
	}
	
	public TypedMap<T> removeField(final T field) {
		values.remove(field);
		return this;
	}
	
	/**
	 * The check uses the value's runtime class, so a field typed Number accepts an Integer, and an
	 * array field needs a matching array class.
	 */
	public TypedMap<T> setField(final T field, final Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
		if (!field.getType().isAssignableFrom(value.getClass())) {
			throw new IllegalArgumentException("value does not comply to expected type");
		}
		this.values.put(field, value);
		return this;
	}
	
	/**
	 * Entries go through setField in map order; if one throws, earlier entries stay stored.
	 */
	public TypedMap<T> setFields(final Map<T, Object> fields) {
		for (Map.Entry<T,Object> entry : fields.entrySet()) {
			setField(entry.getKey(), entry.getValue());
		}
		return this;
	}
	
	/**
	 * Read-only view: it reflects later changes, and calling setValue on an entry throws
	 * UnsupportedOperationException.
	 */
	public Set<Map.Entry<T, Object>> getEntries() {
		return Collections.unmodifiableMap(this.values).entrySet();
	}

	public abstract T fieldAt(int ordinal);

	/**
	 * Returns an independent map, but the value objects in it are shared.
	 */
	public Map<T,?> toMap() {
		return new LinkedHashMap<T,Object>(this.values); 
	}

	public boolean containsField(final Field field) {
		return this.values.containsKey(field);
	}
	
	/**
	 * containsKey lets a stored value, even a null one copied by the Map constructor, take
	 * priority; only an absent field yields the default.
	 */
	public Object getValue(final Field field) {
		if (this.values.containsKey(field)) { 
			return this.values.get(field);
		} else {
			return field.getDefaultValue();
		}
	}
	
	public byte[] toBytes(final int initialCapacity) {
		return toBytes(initialCapacity, true);
	}

	/**
	 * The buffer is exactly initialCapacity, and ByteBuffer throws BufferOverflowException if the
	 * fields need more. With true, the whole backing array is returned; its unused trailing zeros
	 * read back as tag 0, which ends parsing, so it still round-trips. With false, the result is
	 * trimmed to the bytes written.
	 */
	public byte[] toBytes(final int initialCapacity, final boolean useInternalWithoutCopy) {
		final ByteBuffer out = ByteBuffer.allocate(initialCapacity);
		for (Map.Entry<T,Object> entry : values.entrySet()) {
			writeField(out, entry.getKey(), entry.getValue());
		}
		if (useInternalWithoutCopy) {
			return out.array();
		} else {
			final byte[] buf = out.array();
			final byte[] ret = new byte[out.position()];
			System.arraycopy(buf, 0, ret, 0, ret.length);
			return ret;
		}
	}
	
	protected void writeField(final ByteBuffer out, final Field field, final Object value) {
		// Tag 0 is kept as the end marker, so ordinal 0 is written as 1.
		out.put((byte) (field.ordinal() + 1));
		if (field.getType().isArray()) {
			final int length = Array.getLength(value);
			// The element count takes one byte, which readField reads back as 0..255.
			out.put((byte) length);
			for (int i = 0; i < length; i++) {
				writeValue(out, Array.get(value, i));
			}
		} else {
			writeValue(out, value);
		}
	}
	
	/**
	 * Dispatches on the boxed type: int 4 bytes, short 2, byte 1, long 8, float 4, double 8, char
	 * 2, boolean one byte of 1 or 0.
	 */
	private void writeValue(final ByteBuffer out, final Object obj) {
		if (obj instanceof Integer) {
			out.putInt(((Integer)obj).intValue());
		} else if (obj instanceof Short) {
			out.putShort(((Short)obj).shortValue());
		} else if (obj instanceof Byte) {
			out.put(((Byte)obj).byteValue());
		} else if (obj instanceof Long) {
			out.putLong(((Long)obj).longValue());
		} else if (obj instanceof Float) {
			out.putFloat(((Float)obj).floatValue());
		} else if (obj instanceof Double) {
			out.putDouble(((Double)obj).doubleValue());
		} else if (obj instanceof Character) {
			out.putChar(((Character)obj).charValue());
		} else if (obj instanceof Boolean) {
			out.put((byte) (((Boolean)obj).booleanValue() ? 1 : 0));
		} else if (obj instanceof String) {
			final String s = (String) obj;
			try {
				final byte[] bytes = s.getBytes(CHARSET_NAME);
				// The length must fit one unsigned byte; a longer string throws after this field's
				// tag has already been written.
				if (bytes.length > 255) {
					throw new IllegalArgumentException("field overflow");
				}
				// Lengths 128..255 are stored as negative bytes, so 200 is stored as -56 and read
				// back as 200.
				if (bytes.length > 127) {
					out.put((byte) (bytes.length - 256));
				} else {
					out.put((byte) bytes.length);
				}
				out.put(bytes);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new IllegalArgumentException("unsupported field type");
		}
	}
	
	protected Field readField(final ByteBuffer in, final Map<T, Object> out) {
		// The end of data or a zero tag both end parsing with null.
		if (in.remaining() == 0) {
			return null;
		}
		byte t = in.get();
		if (t == 0) {
			return null;
		}
		// The value's layout comes from the field definition, not from the data, so writer and
		// reader must share the same fields.
		T field = fieldAt(t - 1);
		Class<?> type = field.getType();
		if (type.isArray()) {
			final Class<?> ctype = type.getComponentType();
			// Turns the signed length byte back into 0..255.
			int length = in.get();
			if (length < 0) {
				length += 256;
			}
			// A primitive component type yields a primitive array, and Array.set unboxes each
			// value that readValue returns.
			final Object array = Array.newInstance(ctype, length);
			for (int i = 0; i < length; i++) {
				Array.set(array, i, readValue(in, ctype));
			}
			out.put(field, array);
			return field;
		} else {
			out.put(field, readValue(in, type));
			return field;
		}
	}
	
	private Object readValue(final ByteBuffer in, final Class<?> type) {
		// Wrapper and primitive classes are both accepted, so a field typed Integer and an int[]
		// field's elements decode alike.
		if (type.equals(Integer.class) || type.equals(Integer.TYPE)) {
			return Integer.valueOf(in.getInt());
		} else if (type.equals(Short.class) || type.equals(Short.TYPE)) {
			return Short.valueOf(in.getShort());
		} else if (type.equals(Byte.class) || type.equals(Byte.TYPE)) {
			return Byte.valueOf(in.get());
		} else if (type.equals(Long.class) || type.equals(Long.TYPE)) {
			return Long.valueOf(in.getLong());
		} else if (type.equals(Float.class) || type.equals(Float.TYPE)) {
			return Float.valueOf(in.getFloat());
		} else if (type.equals(Double.class) || type.equals(Double.TYPE)) {
			return Double.valueOf(in.getDouble());
		} else if (type.equals(Character.class) || type.equals(Character.TYPE)) {
			return Character.valueOf(in.getChar());
		} else if (type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
			return Boolean.valueOf(in.get() != 0);
		} else if (type.equals(String.class)) {
			// Reads the same unsigned length byte that writeValue stores.
			int l = in.get();
			if (l < 0) { 
				l += 256;
			}
			final byte[] bytes = new byte[l];
			in.get(bytes);
			try {
				return new String(bytes, CHARSET_NAME);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new IllegalArgumentException("unsupported field type");
		}
	}
	
	@Override
	public String toString() {
		return this.values.toString();
	}
	
}
