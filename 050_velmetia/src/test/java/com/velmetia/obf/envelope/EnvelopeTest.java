package com.velmetia.obf.envelope;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnvelopeTest {

	@Test
	void rangesMergeAndTheGapIsTakenOverTheSharedPart() {
		// a contour at 0 over 0..10 that a box raises to 5 over 2..4
		Envelope lower = new Envelope(0, 10, 0);
		lower.maxWithRange(2, 4, 5);
		assertEquals(5, lower.valueAt(3), 1e-9);
		assertEquals(0, lower.valueAt(6), 1e-9);
		assertEquals(5, lower.maxValue(), 1e-9);

		Envelope upper = new Envelope(3, 20, 8);
		// shared part 3..10: the closest approach is 8 - 5 over 3..4
		assertEquals(3, lower.minGap(upper), 1e-9);

		lower.shiftY(2);
		assertEquals(1, lower.minGap(upper), 1e-9);

		// folding the upper contour in keeps the larger value everywhere
		lower.maxWithInPlace(upper);
		assertEquals(8, lower.valueAt(6), 1e-9);
		assertEquals(2, lower.valueAt(1), 1e-9);
		assertEquals(20, lower.getMax(), 1e-9);
	}

	@Test
	void aMovedContourIsReadAtItsNewPlace() {
		Envelope line = new Envelope(0, 10, 1);
		line.maxWithRange(2, 4, 5);
		line.shiftX(100);
		assertEquals(5, line.valueAt(103), 1e-9);
		assertEquals(1, line.valueAt(108), 1e-9);
	}
}
