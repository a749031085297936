/*
 * Input stream that counts the bytes read from a wrapped stream and decodes the format
 * MappedBinaryOutputStream writes. Longs are base-128 varints shifted by one so that zero can mark
 * null, strings are length-prefixed in a fixed charset, and repeated strings are sent once and
 * then referenced by number through a BinaryMapping. Class and field handlers are read as repeated
 * names and resolved through the FeatureAccessModule. Typed reads must follow the writer's call
 * order, since the stream carries no type tags.
 */
package com.velmetia.features.io;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class MappedBinaryInputStream extends BinaryInputStream {

    private final InputStream wrapped;
    private long position;
    private long markedPosition;
    private final FeatureAccessModule featureModule;
    private final Charset charset;
    private final BinaryMapping mapping;

    public MappedBinaryInputStream(InputStream delegate, long start, FeatureAccessModule module, Charset characterSet, BinaryMapping mapping) {
        this.position = start;
        this.featureModule = module;
        this.charset = characterSet;
        this.mapping = mapping;
        if (delegate == null) {
            throw new IllegalArgumentException("delegate must not be null");
        }
        wrapped = delegate;
    }

    @Override
    public long getPosition() {
        // When stacked on another instance, that inner instance's count is reported instead of
        // this one's.
        if (wrapped instanceof MappedBinaryInputStream) {
            return ((MappedBinaryInputStream) wrapped).getPosition();
        }
        return position;
    }

    @Override
    public int read() throws IOException {
        int b = wrapped.read();
        // End of stream (-1) leaves the position unchanged; only bytes actually delivered are
        // counted.
        if (b >= 0) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int ret = wrapped.read(buffer);
        if (ret > 0) {
            position += ret;
        }
        return ret;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int ret = wrapped.read(buffer, offset, length);
        if (ret > 0) {
            position += ret;
        }
        return ret;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = wrapped.skip(n);
        position += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    @Override
    public void mark(int readlimit) {
        markedPosition = position;
        wrapped.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        wrapped.reset();
        position = markedPosition;
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    public long readLong() throws IOException {
        // Undoes the writer's shift. Wire 0 means Long.MIN_VALUE, a positive n means n-1,
        // negatives pass through, and Long.MIN_VALUE on the wire means Long.MAX_VALUE, whose +1
        // overflowed when written. Example: 5 is sent as varint 6 and read back as 5.
        long value = readVarint();

        if (value > 0) {
            return value - 1;
        }
        if (value == Long.MIN_VALUE) {
            return Long.MAX_VALUE;
        }
        if (value < 0) {
            return value;
        }
        return Long.MIN_VALUE;
    }

    /**
     * Little-endian base-128: each byte gives 7 payload bits, lowest group first, and a set high
     * bit means another byte follows. Example: bytes 0xAD 0x02 give 0x2D | 2<<7 = 301. A negative
     * long takes ten bytes.
     */
    private long readVarint() throws IOException {
        int shift = 0;
        long result = 0;
        long b;
        do {
            b = read();
            if (b < 0) {
                throw new EOFException();
            }
            result |= ((b & 0x7f) << shift);
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    public int readInt() throws IOException {
        // Truncates the decoded long to its low 32 bits.
        return (int) readLong();
    }

    public String readRepeatingString() throws IOException {
        long id = readLong();
        // Wire value 0 (Long.MIN_VALUE) introduces the string inline. A null string stops there;
        // otherwise the id it will be known by follows and is recorded. Any other value is an id
        // that was sent earlier.
        if (id == Long.MIN_VALUE) {
            // read string
            String result = readString();
            if (result != null) {
                // a reference
                long refId = readLong();
                mapping.put(refId, result);
            }
            return result;
        }
        try {
            // Missing ids, whether a null slot or past the list's end, both become
            // IllegalStateException.
            String ret = (String) mapping.getRepeatingStrings().get((int) id);

            if (ret == null) {
                throw new IllegalStateException("String stream-id was not introduced in the stream: " + id);
            }
            return ret;

        } catch (IndexOutOfBoundsException e) {
            throw new IllegalStateException("String stream-id was not introduced in the stream: " + id);
        }
    }

    public ClassHandler readClass() throws ClassNotFoundException, IOException {
        String name = readRepeatingString();
        if (name == null) {
            return null;
        }
        return featureModule.getClassHandler(name);
    }

    public FieldHandler readField() throws NoSuchFieldException, IOException {
        try {
            ClassHandler c = readClass();
            if (c == null) {
                return null;
            }
            // The field name follows the class name, mirroring writeField; a null class means no
            // name was written.
            return c.getField(readRepeatingString());
        } catch (ClassNotFoundException e) {
            throw new NoSuchFieldException("Due to " + e);
        }
    }

    public String readString() throws IOException {
        long length = readLong();
        // Long.MIN_VALUE marks a null string; any other negative, or a length above
        // Integer.MAX_VALUE, is rejected before allocating.
        if (length == Long.MIN_VALUE) {
            return null;
        }
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid string length in stream: " + length);
        }
        // Reads in chunks of at most 8192 bytes and loops over short reads; a 20000-byte string
        // takes at least three reads, of 8192, 8192 and 3616 bytes.
        int chunkSize = (int) Math.min(length, 8192L);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        long remaining = length;
        while (remaining > 0) {
            int n = read(chunk, 0, (int) Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return new String(out.toByteArray(), charset.name());
    }

    public FeatureAccessModule getFeatureAccessModule() {
        return featureModule;
    }

    public Charset getCharset() {
        return charset;
    }

    public boolean readBoolean() throws IOException {
        // 1 means true and any other byte false, matching the writer's 1 and 2.
        if (read() == 1) {
            return true;
        }
        return false;
    }

    public Boolean readBooleanObject() throws IOException {
        int b = read();
        // 0 is null, 1 is true, and anything else is false.
        return (b == 0) ? null : b == 1;
    }

    public Integer readIntObject() throws IOException {
        long readLong = readLong();
        if (readLong != Long.MIN_VALUE) {
            return (int) readLong;
        }
        return null;
    }

    public Long readLongObject() throws IOException {
        long value = readLong();

        if (value != Long.MIN_VALUE) {
            return value;
        }
        // After the null marker a flag byte follows: 0 is null, and anything else is the real
        // Long.MIN_VALUE.
        int i = read();

        if (i == 0) {
            return null;
        }
        return Long.MIN_VALUE;
    }

    public Short readShortObject() throws IOException {
        long readLong = readLong();
        if (readLong != Long.MIN_VALUE) {
            return (short) readLong;
        }
        return null;

    }

    public Byte readByteObject() throws IOException {
        int b = read();
        // 127 is an escape: a following 0 means null, and anything else the value 127. Other bytes
        // come back sign-restored, so 255 reads as -1.
        if (b == 127) {
            // maybe escape
            if (read() == 0) {
                return null;
            }
            return 127;
        }
        if (b == -1) {
            return null;
        }
        return (byte) b;
    }

    public final BinaryMapping getMapping() {
        return mapping;
    }

}
