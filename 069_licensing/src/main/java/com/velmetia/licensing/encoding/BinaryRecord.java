package com.velmetia.licensing.encoding;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Binary record.
 * <p/>
 * This class holds multiple typed values that may or may not be present, keyed by field keys, and serializes them
 * to and from a compact binary form.
 */
public abstract class BinaryRecord<T extends BinaryRecord.FieldKey> {
    /**
     * ISO-8859-1 stores one byte per character. Characters outside it do not come back unchanged.
     */
    private static final String CHARSET = "ISO8859_1";
    /**
     * Field values, kept in insertion order.
     */
    private final Map<T, Object> fields = new LinkedHashMap<T, Object>();

    /**
     * Construct new record
     */
    public BinaryRecord() {
    }

    /**
     * Copies entries without the null and type checks that set applies.
     */
    public BinaryRecord(Map<T, ?> prototype) {
        for (Map.Entry<T, ?> e : prototype.entrySet()) {
            fields.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Shallow clone.
     *
     * @param toClone
     */
    public BinaryRecord(BinaryRecord<T> toClone) {
        // Shallow copy: array values are shared with the source record.
        for (Map.Entry<T, Object> e : toClone.fields.entrySet()) {
            fields.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Construct new record using serialized data.
     *
     * @param data serialized data suitable for deserialization
     */
    public BinaryRecord(byte[] data) {
        // Reads tags until the data ends or a zero tag appears, so zero padding from toBytes ends
        // the record. A repeated tag keeps its last value. fieldAt runs here before any
        // subclass constructor body, so it must not rely on subclass fields. Short data throws
        // BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (readField(buffer, fields) != null) ;
    }

    public boolean hasField(FieldKey field) {
        return fields.containsKey(field);
    }

    /**
     * Remove key.
     *
     * @param key field to remove
     * @return this record with field removed
     */
    public BinaryRecord<T> remove(T key) {
        fields.remove(key);
        return this;
    }

    /**
     * Assigns the provided value to a particular key. Returns this record to allow fluent composition.
     *
     * @param key   key field
     * @param value value to assign
     * @return record
     */
    public BinaryRecord<T> set(T key, Object value) {
        // A key typed as a primitive such as int.class rejects every value here, because the value
        // always arrives boxed.
        if (value == null) {
            throw new NullPointerException();
        } else if (!key.getType().isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException("value does not comply to expected type");
        }
        fields.put(key, value);
        return this;
    }

    public BinaryRecord<T> putAll(Map<T, Object> anotherMap) {
        // Entries are set one by one. If one fails, the entries before it stay set.
        for (Map.Entry<T, Object> e : anotherMap.entrySet()) {
            set(e.getKey(), e.getValue());
        }
        return this;
    }

    /**
     * Returns an unmodifiable set of key/value pairs of this record.
     *
     * @return unmodifiable set of key/value pairs
     */
    public Set<Map.Entry<T, Object>> entries() {
        // A read-only view that follows later changes to the record.
        return Collections.unmodifiableMap(fields).entrySet();
    }

    public abstract T fieldAt(int ordinal);

    public Map<T, ?> toMap() {
        // Copy, so changing the map leaves the record untouched.
        return new LinkedHashMap<T, Object>(fields);
    }

    public boolean containsField(FieldKey key) {
        return fields.containsKey(key);
    }

    /**
     * Absent fields yield the key's default. Present array values are returned as stored, not
     * copied.
     */
    public Object get(FieldKey key) {
        if (fields.containsKey(key)) {
            return fields.get(key);
        } else {
            return key.getDefaultValue();
        }
    }

    /**
     * Zero-padded to exactly size bytes. Readers stop at the first zero tag.
     */
    public byte[] toBytes(int size) {
        return serialize(size, true);
    }

    /**
     * Serialize fields to byte array.
     *
     * @return byte array containing serialized fields
     */
    public byte[] serialize(int size, boolean padded) {
        // Fields are written in insertion order. Exceeding size throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(size);

        for (Map.Entry<T, Object> field : fields.entrySet()) {
            writeField(buffer, field.getKey(), field.getValue());
        }
        if (padded) {
            return buffer.array();
        } else {
            byte[] b = new byte[buffer.position()];
            System.arraycopy(buffer.array(), 0, b, 0, b.length);
            return b;
        }
    }

    /**
     * Serialize a single field.
     *
     * @param buffer buffer to write into
     * @param key    field to serialize
     * @param value  value to serialize
     */
    @SuppressWarnings("all")
    protected void writeField(ByteBuffer buffer, FieldKey key, Object value) {
        // The tag is ordinal + 1, so zero stays free as the terminator. The reader treats the byte
        // as signed, so only ordinals 0..126 read back.
        buffer.put((byte) (key.ordinal() + 1));

        // Arrays carry a one-byte count, which the reader takes as 0..255.
        if (key.getType().isArray()) {
            int length = Array.getLength(value);
            buffer.put((byte) (length));
            for (int i = 0; i < length; i++) {
                writeValue(buffer, Array.get(value, i));
            }
        } else {
            writeValue(buffer, value);
        }
    }

    private void writeValue(ByteBuffer buffer, Object value) {
        // Multi-byte numbers are big-endian, the ByteBuffer default.
        if (value instanceof Integer) {
            buffer.putInt((Integer) value);
        } else if (value instanceof Short) {
            buffer.putShort((Short) value);
        } else if (value instanceof Byte) {
            buffer.put((Byte) value);
        } else if (value instanceof Long) {
            buffer.putLong((Long) value);
        } else if (value instanceof Float) {
            buffer.putFloat((Float) value);
        } else if (value instanceof Double) {
            buffer.putDouble((Double) value);
        } else if (value instanceof Character) {
            buffer.putChar((Character) value);
        } else if (value instanceof Boolean) {
            buffer.put((byte) (((Boolean) value) ? 1 : 0));
        } else if (value instanceof String) {
            byte[] b;
            try {
                b = ((String) value).getBytes(CHARSET);
                // The length prefix is one byte, so at most 255 bytes. For example, 200 is written
                // as -56 and read back as 200.
                if (b.length > 255) {
                    throw new IllegalArgumentException("field overflow");
                }

                // we need a size field
                if (b.length > 127) {
                    buffer.put((byte) (b.length - 256));
                } else {
                    buffer.put((byte) (b.length));
                }

                // now, the actual string content
                buffer.put(b);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalArgumentException("unsupported field type");
        }
    }

    /**
     * Read a single field from binary representation and return as key/value pair. Reading starts at buffer and
     * updates buffer if possible.
     * <p/>
     * If a field is read successfully, this method gives as a return value the key type, which can be looked-up
     * individually.
     *
     * @param buffer input buffer
     * @param values values for keys read from buffer
     * @return key of retrieved value
     */
    @SuppressWarnings("unchecked")
    protected FieldKey readField(ByteBuffer buffer, Map<T, Object> values) {
        // check for empty data settings
        if (buffer.remaining() == 0) {
            return null;
        }
        // check next field
        byte b = buffer.get();
        // Zero is never a valid tag. It marks the end of the data, including padding.
        if (b == 0) {
            return null;
        }
        // parse field
        T key = fieldAt((int) b - 1);
        Class<?> type = key.getType();
        if (type.isArray()) {
            Class<?> itemType = type.getComponentType();
            int size = buffer.get();
            if (size < 0) {
                size += 256;
            }
            Object arr = Array.newInstance(itemType, size);
            for (int i = 0; i < size; i++) {
                Array.set(arr, i, readValue(buffer, itemType));
            }
            values.put(key, arr);
        } else {
            values.put(key, readValue(buffer, type));
        }
        return key;
    }

    private Object readValue(ByteBuffer buffer, Class<?> type) {
        Object result;
        if (type.equals(Integer.class) || type.equals(int.class)) {
            result = buffer.getInt();
        } else if (type.equals(Short.class) || type.equals(short.class)) {
            result = buffer.getShort();
        } else if (type.equals(Byte.class) || type.equals(byte.class)) {
            result = buffer.get();
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            result = buffer.getLong();
        } else if (type.equals(Float.class) || type.equals(float.class)) {
            result = buffer.getFloat();
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            result = buffer.getDouble();
        } else if (type.equals(Character.class) || type.equals(char.class)) {
            result = buffer.getChar();
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            // Any non-zero byte reads as true.
            result = (buffer.get() != 0);
        } else if (type.equals(String.class)) {
            int bytes = buffer.get();
            if (bytes < 0) {
                bytes += 256;
            }
            byte[] b = new byte[bytes];
            buffer.get(b);
            try {
                result = new String(b, CHARSET);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalArgumentException("unsupported field type");
        }
        return result;
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    public interface FieldKey {
        Class<?> getType();

        Object getDefaultValue();

        int ordinal();
    }
}
