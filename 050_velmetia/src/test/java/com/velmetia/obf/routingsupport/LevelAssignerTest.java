package com.velmetia.obf.routingsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.geometry.Point;

import org.junit.jupiter.api.Test;

/**
 * Edges that run down through the channel between two layers (y 0 to 100) each get a height for
 * their horizontal segment.
 */
class LevelAssignerTest {

	@Test
	void overlappingSegmentsAreStackedWithoutCrossing() {
		LevelAssigner assigner = new LevelAssigner(0, 100);
		// a: from x 0 on the upper layer to x 100 on the lower one; b starts right of a's start and
		// ends right of a's end. b must turn above a, or b's first leg crosses a's horizontal
		// segment.
		assigner.addSegment("a", new Point(0, 0), new Point(100, 100));
		assigner.addSegment("b", new Point(50, 0), new Point(150, 100));
		assigner.addSegment("free", new Point(300, 0), new Point(400, 100));
		assigner.computeLevels();

		assertEquals(2, assigner.getLevelCount());
		assertTrue(assigner.positionOf("b") < assigner.positionOf("a"));
		assertEquals(0, assigner.getLevel("free"));
		for (String key : new String[] {"a", "b", "free"}) {
			double y = assigner.positionOf(key);
			assertTrue(y >= 0 && y <= 100, key + " at " + y);
		}
	}
}
