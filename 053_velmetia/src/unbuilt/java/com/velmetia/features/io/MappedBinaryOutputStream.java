/*
 * Output stream that counts bytes written and encodes values for MappedBinaryInputStream. Longs
 * are base-128 varints shifted by one so zero can stand for null, strings are a length then bytes
 * in a fixed charset, and repeated strings become small ids handed out by a StringMapping.
 * Nullable boxed values reuse the Long.MIN_VALUE null marker and add an escape byte where the real
 * value could collide with it. Flushing can be switched off through the public flushDisabled
 * field.
 */
package com.velmetia.features.io;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class MappedBinaryOutputStream extends BinaryOutputStream {

    private long position;
    private final StringMapping mapping;
    public boolean flushDisabled;
    private final Charset charset;

    public MappedBinaryOutputStream(OutputStream delegate, long start, Charset characterSet, StringMapping mapping) {
        super(delegate);
        this.charset = characterSet;
        this.mapping = mapping;
        if (delegate == null) {
            throw new IllegalArgumentException("delegate must not be null");
        }
        // Long.MIN_VALUE is the one allowed negative start; it marks a stream whose position is
        // unknown, and getPosition then throws.
        if (start < 0 && start != Long.MIN_VALUE) {
            throw new IllegalArgumentException("start may not be smaller than zero and != MIN_VALUE");
        }
        position = start;
    }

    public long getPosition() {
        if (position < 0) {
            throw new UnsupportedOperationException("this stream does not support reading the position");

        }
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // Zero-length writes neither move the position nor call afterWrite.
        if (len > 0) {
            position += len;
            afterWrite();
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public synchronized void write(int b) throws IOException {
        super.write(b);
        this.position++;
        afterWrite();
    }

    private void afterWrite() {

    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public synchronized void flush() throws IOException {
        if (flushDisabled) {
            return;
        }
        super.flush();
    }

    public void writeRepeatingString(String s) throws IOException {
        if (s == null) {
            // A null string goes out as two null markers, and the reader's readRepeatingString
            // returns null after the second.
            writeLong(Long.MIN_VALUE);
            writeString(null);
        } else {
            Integer ref = mapping.getIndexes().get(s);
            // On first sighting the string gets the next id, is recorded, and its marker and text
            // are sent before the id. Example: a first "a" writes 0x00 0x02 'a' 0x02, and a second
            // "a" writes only 0x02.
            if (ref == null) {
                ref = mapping.nextId();
                mapping.put(ref, s);
                writeLong(Long.MIN_VALUE);
                writeString(s);
            }
            writeLong(ref);
        }
    }

    public void writeString(String value) throws IOException {
        if (value != null) {
            byte[] bytes = value.getBytes(charset.name());
            // The length counts encoded bytes, not characters.
            writeLong(bytes.length);
            write(bytes);
        } else {
            writeLong(Long.MIN_VALUE);
        }
    }

    public void writeLong(long value) throws IOException {
        if (value >= 0) {
            // Non-negatives shift up by one so that 0 is free for Long.MIN_VALUE; Long.MAX_VALUE +
            // 1 overflows to Long.MIN_VALUE, which the reader maps back. Negatives are sent
            // unchanged and take ten bytes.
            writeVarint(value + 1);
        } else if (value > Long.MIN_VALUE) {
            writeVarint(value);
        } else {
            writeVarint(0);
        }
    }

    private void writeVarint(long value) throws IOException {
        do {
            byte toSend = (byte) (value & 0x7f);
            // The unsigned shift lets negative values reach zero after ten bytes instead of
            // looping.
            value = value >>> 7;
            write((value != 0) ? toSend | 0x80 : toSend);
        } while (value != 0);

    }

    public void writeClass(ClassHandler oClass) throws IOException {
        String name = null;
        if (oClass != null) {
            name = oClass.getName();

        }
        writeRepeatingString(name);
    }

    public void writeInt(int value) throws IOException {
        writeLong(value);
    }

    public void writeField(FieldHandler oField) throws IOException {
        if (oField == null) {
            writeClass(null);
            return;
        }
        writeClass(oField.getClassHandler());
        // The class name goes first; a null field writes only a null class, and the reader then
        // skips the name.
        writeRepeatingString(oField.getName());

    }

    public void writeBooleanObject(Boolean value) throws IOException {
        write((value != null) ? (value.booleanValue() ? 1 : 2) : 0);
    }

    public void writeBoolean(boolean value) throws IOException {
        write(value ? 1 : 2);
    }

    public void writeIntObject(Integer value) throws IOException {
        if (value == null) {
            this.writeLong(Long.MIN_VALUE);
            return;
        }
        // No int equals Long.MIN_VALUE, so the null marker needs no escape byte here; the same
        // holds for shorts.
        this.writeLong(value.intValue());
    }

    public void writeLongObject(Long value) throws IOException {
        if (value == null) {
            this.writeLong(Long.MIN_VALUE);
            this.write(0);
            return;
        }
        // The real Long.MIN_VALUE shares the null marker, so a trailing byte tells them apart: 0
        // for null, 1 for the value.
        if (value == Long.MIN_VALUE) {
            this.writeLong(Long.MIN_VALUE);
            this.write(1);
            return;
        }
        this.writeLong(value);
    }

    public void writeShortObject(Short value) throws IOException {
        if (value == null) {
            this.writeLong(Long.MIN_VALUE);
        } else {
            this.writeLong(value.shortValue());
        }
    }

    public void writeByteObject(Byte value) throws IOException {
        if (value == null) {
            this.write(127);
            this.write(0);
        } else {
            // 127 is the escape byte, so the value itself is sent as 127 then 1, and null as 127
            // then 0.
            if (value == 127) {
                this.write(127);
                this.write(1);
            } else {
                this.write(value.byteValue());
            }
        }
    }

}
