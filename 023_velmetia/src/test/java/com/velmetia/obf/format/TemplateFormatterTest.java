package com.velmetia.obf.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.text.regions.TextRegion;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Xpand++ template formatter indents the lines of a small template by block depth with
 * non-breaking spaces.
 */
class TemplateFormatterTest {

	private static String nbsp(int count) {
		return TemplateText.repeatNbsp(count);
	}

	@Test
	void indentsEachLineByItsBlockDepth() {
		String template = "\u00abDEFINE main FOR Model\u00bb\n"
				+ "\u00abIF name != null\u00bb\n"
				+ "\u00abname\u00bb\n"
				+ "\u00abENDIF\u00bb\n"
				+ "\u00abENDDEFINE\u00bb\n";
		List<TextRegion> edits = new ArrayList<TextRegion>();

		String formatted = TemplateFormatter.format(template, edits, 2, 0, null);

		assertEquals("\u00abDEFINE main FOR Model\u00bb\n"
				+ nbsp(2) + "\u00abIF name != null\u00bb\n"
				+ nbsp(4) + "\u00abname\u00bb\n"
				+ nbsp(2) + "\u00abENDIF\u00bb\n"
				+ "\u00abENDDEFINE\u00bb\n", formatted);
		assertEquals(3, edits.size());
	}

	@Test
	void removesSurplusIndentAndKeepsCommentsAndXpandppBlocks() {
		String template = "\u00abOPTIONAL\u00bb\n"
				+ nbsp(6) + "text\n"
				+ "\u00abREM\u00bb\u00abIF\u00bb\u00abENDREM\u00bb\n"
				+ "\u00abENDOPTIONAL\u00bb";
		List<TextRegion> edits = new ArrayList<TextRegion>();

		TemplateFormatter.format(template, edits, 3, 0, null);

		// the six nbsp's before "text" are three too many; the comment line gets its three; the
		// IF inside the comment opens no block, so the closing line needs no indent
		assertEquals(2, edits.size());
		TextRegion removal = edits.get(0);
		assertEquals(3, removal.getEnd() - removal.getStart());
		assertEquals("", removal.getReplacement());
		assertEquals(nbsp(3), edits.get(1).getReplacement());
	}

	@Test
	void returnsTheTextWithoutTheSurplusIndent() {
		String template = "\u00abOPTIONAL\u00bb\n" + nbsp(5) + "text\n\u00abENDOPTIONAL\u00bb";

		String formatted = TemplateFormatter.format(template, null, 2, 0, null);

		assertEquals("\u00abOPTIONAL\u00bb\n" + nbsp(2) + "text\n\u00abENDOPTIONAL\u00bb", formatted);
	}

	@Test
	void indentsTheLineAfterALineOfOnlyIndent() {
		String template = "\u00abOPTIONAL\u00bb\n" + nbsp(2) + "\ntext\n\u00abENDOPTIONAL\u00bb";

		String formatted = TemplateFormatter.format(template, null, 2, 0, null);

		assertEquals("\u00abOPTIONAL\u00bb\n" + nbsp(2) + "\n" + nbsp(2) + "text\n\u00abENDOPTIONAL\u00bb", formatted);
	}
}
