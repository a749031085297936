package com.velmetia.text.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class RegionReplacerTest {

	/**
	 * With keepIndent, only the whitespace inside the region is kept before its replacement; the
	 * whitespace after the region end is copied once.
	 */
	@Test
	public void keepsTheIndentOfAWhitespaceRegionWithoutRepeatingTheTextAfterIt() {
		List<TextRegion> regions = new ArrayList<TextRegion>();
		regions.add(new TextRegion(1, 2, "X"));

		assertEquals("a X b", RegionReplacer.getInstance().replaceRegions("a  b", regions, true));
	}
}
