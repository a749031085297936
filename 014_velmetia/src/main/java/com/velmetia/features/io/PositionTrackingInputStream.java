/*
 * Wraps an input stream, counts the bytes read through it and decodes the binary format that
 * PositionTrackingOutputStream writes: variable-length longs, length-prefixed strings, repeated
 * strings replaced by numeric ids, class and field handles, and nullable boxed values. Every
 * decoder ends in read(), so all bytes consumed move the position forward. String ids learned
 * while reading are stored in the shared mapping, so values must be read in the same order they
 * were written. Class and field names are resolved through the feature access module.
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

public class PositionTrackingInputStream extends BinaryInputStream {

	private final InputStream delegate;
	private long position;
	private final FeatureAccessModule featureAccessModule;

	private long markPosition;
	private final Charset charset;
	private final BinaryMapping mapping;

	public PositionTrackingInputStream(final InputStream delegate, final long position,
			final FeatureAccessModule featureAccessModule, final Charset charset, final BinaryMapping mapping) {
		this.position = position;
		this.featureAccessModule = featureAccessModule;
		this.charset = charset;
		this.mapping = mapping;
		// A null delegate is rejected here, after the other fields are set, so construction fails
		// as a whole.
		if (delegate == null) {
			throw new IllegalArgumentException("delegate must not be null");
		}
		this.delegate = delegate;
	}

	public long getPosition() {
		// When this stream is stacked on another tracking stream, the inner counter is reported
		// and this stream's own count is ignored.
		if (delegate instanceof PositionTrackingInputStream) {
			return ((PositionTrackingInputStream) delegate).getPosition();
		} else {
			return position;
		}
	}

	public int read() throws IOException {
		final int result = delegate.read();
		// End of stream (-1) leaves the position unchanged.
		if (result != -1) {
			position++;
		}
		return result;
	}

	public int read(final byte[] b) throws IOException {
		final int result = delegate.read(b);
		if (result > 0) {
			position += result;
		}
		return result;
	}

	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int result = delegate.read(b, off, len);
		if (result > 0) {
			position += result;
		}
		return result;
	}

	public long skip(final long n) throws IOException {
		final long skipped = delegate.skip(n);
		// skip may return fewer than n, so only the bytes actually skipped are counted.
		position += skipped;
		return skipped;
	}

	public int available() throws IOException {
		return delegate.available();
	}

	public void close() throws IOException {
		delegate.close();
	}

	public void mark(final int readlimit) {
		// The position is saved along with the delegate's mark, so reset can restore both
		// together.
		markPosition = position;
		delegate.mark(readlimit);
	}

	public void reset() throws IOException {
		delegate.reset();
		position = markPosition;
	}

	public boolean markSupported() {
		return delegate.markSupported();
	}

	/**
	 * Reverses the writer's shift. Raw 0 means Long.MIN_VALUE, a positive raw value is one above
	 * the real value, and a negative raw value is the value itself. Example: 200 was written as
	 * raw 201, bytes 0xC9 0x01, and decodes to 200.
	 */
	public long readLong() throws IOException {
		final long rawValue = readRawVarint();
		if (rawValue > 0) {
			return rawValue - 1;
		}
		if (rawValue == Long.MIN_VALUE) {
			// Long.MAX_VALUE + 1 wraps around to Long.MIN_VALUE when written
			return Long.MAX_VALUE;
		}
		if (rawValue < 0) {
			// negative values under zero are just decoded directly
			return rawValue;
		}
		// 0 encodes Long.MIN_VALUE
		return Long.MIN_VALUE;
	}

	/**
	 * Assembles 7-bit groups, least significant first, for as long as each byte has its high bit
	 * set. Bytes are widened to long before shifting, so groups above bit 31 are kept. Running out
	 * of input in the middle of a value raises EOFException.
	 */
	private long readRawVarint() throws IOException {
		int shift = 0;
		long result = 0;
		long b;
		do {
			b = read();
			if (b < 0) { // end of stream
				throw new EOFException();
			}
			result |= (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return result;
	}

	public int readInt() throws IOException {
		// Narrows by dropping the high 32 bits of the decoded long.
		return (int) readLong();
	}

	public String readRepeatingString() throws IOException {
		// Long.MIN_VALUE marks an inline string. It is null when the string itself is null;
		// otherwise the text is followed by the id the writer assigned, and that id is recorded
		// for later back-references.
		final long id = readLong();
		if (id == Long.MIN_VALUE) {
			final String string = readString();
			if (string != null) { // a newly introduced string is followed by its stream id
				final long newId = readLong();
				mapping.put(newId, string);
			}
			return string;
		} else {
			final String string;
			// Any other value is an id recorded earlier. An index outside the list and a null gap
			// in it are both reported as an id that never appeared.
			try {
				string = mapping.getRepeatingStrings().get((int) id);
			} catch (final IndexOutOfBoundsException e) {
				throw new IllegalStateException("String stream-id was not introduced in the stream: " + id);
			}
			if (string == null) {
				throw new IllegalStateException("String stream-id was not introduced in the stream: " + id);
			}
			return string;
		}
	}

	public ClassHandler readClass() throws ClassNotFoundException, IOException {
		final String className = readRepeatingString();
		if (className == null) {
			return null;
		} else {
			return featureAccessModule.getClassHandler(className);
		}
	}

	public FieldHandler readField() throws NoSuchFieldException, IOException {
		try {
			final ClassHandler classHandler = readClass();
			if (classHandler == null) {
				return null;
			} else {
				// The field name is read only when a class was present, matching the writer, which
				// writes nothing more for a null field.
				return classHandler.getField(readRepeatingString());
			}
		} catch (final ClassNotFoundException e) {
			throw new NoSuchFieldException("Due to " + e);
		}
	}

	public String readString() throws IOException {
		final long size = readLong();
		// Long.MIN_VALUE is the null marker; every other length must fit in an int.
		if (size != Long.MIN_VALUE) {
			if (size < 0 || size > Integer.MAX_VALUE) {
				throw new IOException("Invalid string length in stream: " + size);
			}
			final int length = (int) size;
			// Bytes are read in chunks of at most 8192 until the declared length is reached,
			// because a single read may return fewer bytes. A length of 0 reads nothing and yields
			// an empty string.
			final byte[] buffer = new byte[Math.min(length, 8192)];
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream(buffer.length);
			int alreadyRead = 0;
			while (alreadyRead < length) {
				final int readNow = read(buffer, 0, Math.min(buffer.length, length - alreadyRead));
				if (readNow < 0) { // end of stream
					throw new EOFException();
				}
				bytes.write(buffer, 0, readNow);
				alreadyRead += readNow;
			}

			return bytes.toString(charset.name());
		} else {
			return null;
		}
	}

	public FeatureAccessModule getFeatureAccessModule() {
		return featureAccessModule;
	}

	public Charset getCharset() {
		return charset;
	}

	public boolean readBoolean() throws IOException {
		// The writer uses 1 for true and 2 for false; any other byte, including -1 at end of
		// stream, gives false.
		final int read = read();
		if (read == 1) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean readBooleanObject() throws IOException {
		final int read = read();
		// 0 means null, 1 means true and anything else means false.
		if (read == 0) {
			return null;
		} else {
			return read == 1;
		}
	}

	public Integer readIntObject() throws IOException {
		final long read = readLong();
		// Long.MIN_VALUE marks null; other values are narrowed to int.
		if (read != Long.MIN_VALUE) {
			return (int) read;
		} else {
			return null;
		}
	}

	public Long readLongObject() throws IOException {
		final long read = readLong();
		if (read != Long.MIN_VALUE) {
			return read;
		} else {
			// Long.MIN_VALUE alone is ambiguous here, so the writer appends a flag byte: 0 for
			// null, anything else for the real Long.MIN_VALUE.
			final int isNull = read();
			if (isNull == 0) {
				return null;
			} else {
				return Long.MIN_VALUE;
			}
		}
	}

	public Short readShortObject() throws IOException {
		final long read = readLong();
		if (read != Long.MIN_VALUE) {
			return (short) read;
		} else {
			return null;
		}
	}

	public Byte readByteObject() throws IOException {
		final int read = read();
		// 127 is an escape followed by a flag byte: 0 for null, otherwise Byte.MAX_VALUE. Other
		// bytes are the value itself, so 253 becomes (byte) -3. End of stream reads as null.
		if (read != 127) {
			if (read == -1) {
				return null;
			}
			return (byte) read;
		} else {
			final int isNull = read();
			if (isNull == 0) {
				return null;
			} else {
				return Byte.MAX_VALUE;
			}
		}
	}

	public final BinaryMapping getMapping() {
		return mapping;
	}

}
