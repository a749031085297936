package com.velmetia.template.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.format.TemplateFormatter;
import com.velmetia.template.cache.TemplateCache.CacheEntry;
import com.velmetia.text.regions.TextRegion;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An offset in the stored template text is mapped through the cached format edits to the same
 * text in the formatted editor view.
 */
class TemplateCacheTest {

	@Test
	void mapsStoredOffsetsThroughTheFormatEdits() {
		String template = "\u00abDEFINE main FOR Model\u00bb\n"
				+ "\u00abIF name != null\u00bb\n"
				+ "\u00abname\u00bb\n"
				+ "\u00abENDIF\u00bb\n"
				+ "\u00abENDDEFINE\u00bb\n";
		List<TextRegion> edits = new ArrayList<TextRegion>();
		String formatted = TemplateFormatter.format(template, edits, 2, 0, null);
		CacheEntry entry = new CacheEntry(0L, new TextRegion[0], edits.toArray(new TextRegion[0]),
				new TextRegion[0], new TextRegion[0]);

		for (String text : new String[] { "\u00abDEFINE", "\u00abIF", "\u00abname", "\u00abENDIF", "\u00abENDDEFINE" }) {
			assertEquals(formatted.indexOf(text), TemplateCache.getOffsetAfterRewrite(template.indexOf(text), entry), text);
		}
	}
}
