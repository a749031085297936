/*
 * Encoding side of the format that PositionTrackingInputStream reads. It counts the bytes written
 * and writes longs as 7-bit varints, strings with a length prefix, repeated strings as ids from
 * the shared StringMapping, and boxed values with null markers. Every encoder ends in write, so
 * the position covers all bytes produced.
 */
package com.velmetia.features.io;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class PositionTrackingOutputStream extends BinaryOutputStream {

	private long position;
	/**
	 * When set, flush does not reach the wrapped stream.
	 */
	public boolean suppressFlush;
	private final Charset charset;
	private final StringMapping mapping;

	public PositionTrackingOutputStream(final OutputStream out, final long start, final Charset charset,
			final StringMapping mapping) {
		super(out);
		this.charset = charset;
		this.mapping = mapping;
		if (out == null) {
			throw new IllegalArgumentException("delegate must not be null");
		}
		// Long.MIN_VALUE is allowed as a start value to mean the position is unknown; getPosition
		// then refuses to answer.
		if (start < 0 && start != Long.MIN_VALUE) {
			throw new IllegalArgumentException("start may not be smaller than zero and != MIN_VALUE");
		}
		position = start;
	}

	/**
	 * <p>
	 * Returns the position within this stream, counted from the start value given at construction.
	 * </p>
	 * <p>
	 * <strong>Please note:</strong><br>
	 * The position is counted within this stream and not based on the position of the decorated stream. Hence the position
	 * corresponds to the position in the produced data stream.
	 * </p>
	 */
	public long getPosition() {
		// A negative counter, started from Long.MIN_VALUE, means the position is not tracked.
		if (position < 0) {
			throw new UnsupportedOperationException("this stream does not support reading the position");
		}
		return position;
	}

	public void setPosition(final long position) {
		this.position = position;
	}

	@Override
	public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
		super.write(b, off, len);
		// Zero-length writes leave the counter alone.
		if (len > 0) {
			position += len;
			onWritten();
		}
	}

	@Override
	public synchronized void write(final int b) throws IOException {
		super.write(b);
		position++;
		onWritten();
	}

	private void onWritten() {
	}

	@Override
	public synchronized void flush() throws IOException {
		if (!suppressFlush) {
			super.flush();
		}
	}

	public void writeRepeatingString(final String string) throws IOException {
		if (string == null) { // null is marked with Long.MIN_VALUE
			writeLong(Long.MIN_VALUE);
			// A null string marker follows, so the reader's inline branch reads null and does not
			// expect an id after it.
			writeString(null);
		} else {
			// A string seen before is written as its id only. A new string takes the next id, is
			// registered first, and is written as the Long.MIN_VALUE marker, then the text, then
			// the id, so the reader can record it. Example on a fresh mapping: the first "abc"
			// gives bytes 0x00, 0x04, 'a', 'b', 'c', 0x02 (id 1 stored as raw 2); later uses are
			// just 0x02.
			Integer id = mapping.getStringIds().get(string);
			if (id == null) {
				id = mapping.nextId();
				mapping.put(id, string);
				writeLong(Long.MIN_VALUE);
				writeString(string);
			}
			writeLong(id);
		}
	}

	public void writeString(final String string) throws IOException {
		if (string != null) {
			// The length prefix is the encoded byte count, not the character count.
			final byte[] bytes = string.getBytes(charset.name());
			writeLong(bytes.length);
			write(bytes);
		} else {
			writeLong(Long.MIN_VALUE);
		}
	}

	/**
	 * Non-negative values are shifted up by one so that raw 0 stays free for Long.MIN_VALUE, the
	 * null marker used throughout. Long.MAX_VALUE + 1 overflows to Long.MIN_VALUE, which the
	 * reader maps back.
	 */
	public void writeLong(final long value) throws IOException {
		if (value >= 0) {
			// positive values are encoded directly with 1 added
			writeRawVarint(value + 1L);
		} else if (value > Long.MIN_VALUE) {
			// negative values under zero are just encoded directly
			writeRawVarint(value);
		} else {
			// Long.MIN_VALUE is encoded as 0
			writeRawVarint(0L);
		}
	}

	/**
	 * Emits 7 bits per byte, lowest first, and sets the high bit on every byte but the last.
	 * Because the shift is unsigned, negative values take ten bytes. Example: raw 201 becomes
	 * 0xC9, then 0x01.
	 */
	private void writeRawVarint(long value) throws IOException {
		while (true) {
			final byte next = (byte) (value & 0x7F);
			value >>>= 7;
			if (value == 0) {
				write(next);
				break;
			} else {
				final int withMore = next | 0x80;
				write(withMore);
			}
		}
	}

	public void writeClass(final ClassHandler classHandler) throws IOException {
		final String className;
		if (classHandler != null) {
			className = classHandler.getName();
		} else {
			className = null;
		}
		writeRepeatingString(className);
	}

	public void writeInt(final int integer) throws IOException {
		writeLong(integer);
	}

	/**
	 * A null field writes only a null class name, which tells the reader to stop before the field
	 * name.
	 */
	public void writeField(final FieldHandler field) throws IOException {
		if (field != null) {
			writeClass(field.getClassHandler());
			writeRepeatingString(field.getName());
		} else {
			writeClass(null);
		}
	}

	public void writeBooleanObject(final Boolean object) throws IOException {
		int toWrite;
		if (object == null) {
			toWrite = 0;
		} else {
			// 0 is null, 1 is true and 2 is false.
			toWrite = object ? 0x01 : 0x02;
		}
		write(toWrite);
	}

	public void writeBoolean(final boolean object) throws IOException {
		final int toWrite;
		toWrite = object ? 0x01 : 0x02;
		write(toWrite);
	}

	public void writeIntObject(final Integer integer) throws IOException {
		if (integer == null) {
			writeLong(Long.MIN_VALUE);
		} else {
			writeLong(integer);
		}
	}

	public void writeLongObject(final Long longValue) throws IOException {
		if (longValue == null) {
			// Long.MIN_VALUE doubles as the null marker, so a flag byte separates null (0) from
			// the real Long.MIN_VALUE (1).
			writeLong(Long.MIN_VALUE);
			write(0);
		} else {
			if (longValue == Long.MIN_VALUE) {
				writeLong(Long.MIN_VALUE);
				write(1);
			} else {
				writeLong(longValue);
			}
		}
	}

	public void writeShortObject(final Short shortValue) throws IOException {
		if (shortValue == null) {
			writeLong(Long.MIN_VALUE);
		} else {
			writeLong(shortValue);
		}
	}

	public void writeByteObject(final Byte byteValue) throws IOException {
		if (byteValue == null) {
			// 127 is used as an escape and is followed by 0 for null or 1 for Byte.MAX_VALUE
			// itself. Other values go out as their low eight bits.
			write(127);
			write(0);
		} else {
			if (byteValue == Byte.MAX_VALUE) {
				write(127);
				write(1);
			} else {
				write(byteValue);
			}
		}
	}
}
