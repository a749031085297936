package com.velmetia.obf.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.text.regions.TextRegion;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Stripping the nbsp's of template text records one removal per run, so offsets can be mapped back.
 */
class NbspStripperTest {

	@Test
	void recordsARunAtTheEndOfTheText() {
		List<TextRegion> edits = new ArrayList<TextRegion>();

		String stripped = NbspStripper.stripNbsp("a" + TemplateText.repeatNbsp(2) + "b" + TemplateText.repeatNbsp(3), edits);

		assertEquals("ab", stripped);
		assertEquals(2, edits.size());
		assertEquals(4, edits.get(1).getStart());
		assertEquals(7, edits.get(1).getEnd());
		assertEquals(-5, edits.get(1).getOutputOffset());
	}
}
