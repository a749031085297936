package com.velmetia.help.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageGeneratorTest {

	@TempDir
	Path dir;

	private final StaticPageGenerator generator = new StaticPageGenerator();

	private Map<String, String> read(String source) throws Exception {
		Path file = dir.resolve("page.xhtml");
		Files.writeString(file, source);
		return generator.readParameters(file.toFile());
	}

	@Test
	void keyLinesOpenValuesThatFollowingLinesExtend() throws Exception {
		Map<String, String> p = read("$$$TITLE$$$= A \n$$$BODY$$$\n<p>one</p>\n<p>two</p>\n");
		assertEquals("A", p.get("$$$TITLE$$$"));
		assertEquals("<p>one</p>\n<p>two</p>", p.get("$$$BODY$$$"));
	}

	@Test
	void repeatedKeysAndSecondEqualsSignAreErrors() {
		assertThrows(RuntimeException.class, () -> read("$$$A$$$=1\n$$$A$$$=2\n"));
		assertThrows(RuntimeException.class, () -> read("$$$A$$$=1=2\n"));
	}

	@Test
	void valuesFillPlaceholdersOfLaterKeysAndTheGermanTemplateServesGermanPages() {
		generator.setEnTemplate("[$$$TITLE$$$|$$$BODY$$$]");
		generator.setDeTemplate("<$$$TITLE$$$>");
		Map<String, String> p = new java.util.LinkedHashMap<String, String>();
		p.put("$$$BODY$$$", "see $$$TITLE$$$");
		p.put("$$$TITLE$$$", "T");
		assertEquals("[T|see T]", generator.fillTemplate("/a.xhtml", p));
		assertEquals("<T>", generator.fillTemplate("/a_de.xhtml", p));
	}
}
