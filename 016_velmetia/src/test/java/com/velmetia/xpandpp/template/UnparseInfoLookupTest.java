package com.velmetia.xpandpp.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.text.regions.TextRegion;

import org.junit.jupiter.api.Test;

public class UnparseInfoLookupTest {

	/** An offset at the start of a region takes that region's output offset. */
	@Test
	public void anOffsetAtARegionStartTakesThatRegionsOutputOffset() {
		TextRegion[] infos = { new TextRegion(0, 0, "a", 1), new TextRegion(10, 10, "bb", 3),
				new TextRegion(20, 20, "c", 4) };

		assertEquals(4, UnparseInfoLookup.findUnparseInfo(20, infos));
	}
}
