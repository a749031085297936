package com.velmetia.codegen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

public class ChecksumsTest {

	@Test
	public void codeTextGetsItsCrc32() {
		CRC32 crc = new CRC32();
		crc.update("class A {}".getBytes());

		assertEquals(crc.getValue(), Checksums.stringChecksum("class A {}"));
		assertNotEquals(Checksums.stringChecksum("class A {}"), Checksums.stringChecksum("class B {}"));
	}

	@Test
	public void aStreamIsClosedAndAReadErrorGivesMinusOne() {
		final boolean[] closed = new boolean[1];
		InputStream in = new ByteArrayInputStream(new byte[10000]) {
			@Override
			public void close() throws IOException {
				closed[0] = true;
			}
		};
		assertTrue(Checksums.streamChecksum(in) >= 0);
		assertTrue(closed[0]);

		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("broken");
			}
		};
		assertEquals(-1L, Checksums.streamChecksum(failing));
	}
}
