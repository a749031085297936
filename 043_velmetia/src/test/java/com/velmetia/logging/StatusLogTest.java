package com.velmetia.logging;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.ref.WeakReference;

import org.junit.jupiter.api.Test;

/**
 * A local log, such as the one each operation gets, is kept no longer than its users hold it.
 */
class StatusLogTest {

	@Test
	void aLogThatNothingHoldsAnyMoreIsCollected() throws Exception {
		WeakReference<StatusLog> log = new WeakReference<>(StatusLog.createDefault());
		for (int i = 0; i < 50 && log.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(log.get(), "the log is still held");
	}
}
