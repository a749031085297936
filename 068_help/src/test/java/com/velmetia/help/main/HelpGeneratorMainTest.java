package com.velmetia.help.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the generator's main in its own JVM in a folder that holds page sources, as a help build
 * does, with the stylesheets' setting pointing at local files.
 */
class HelpGeneratorMainTest {

	@TempDir
	Path dir;

	@Test
	void mainWritesPagesFromTemplatesAndFetchesStylesheets() throws Exception {
		Path content = Files.createDirectories(dir.resolve("src/com/velmetia/umllab/userguide/content/tutorials"));
		Files.writeString(content.resolve("overview.xhtml"), "$$$TITLE$$$=Overview\n$$$BODY$$$\n<p>Start here</p>\n");
		Files.writeString(content.resolve("overview_de.xhtml"), "$$$TITLE$$$=Überblick\n$$$BODY$$$\n<p>Hier beginnen</p>\n");
		Path site = Files.createDirectories(dir.resolve("site"));
		Files.writeString(site.resolve("main.css"), "body { color: black; }");
		Files.writeString(site.resolve("ie.css"), "body { zoom: 1; }");

		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"),
				"-Dcom.velmetia.help.generator.PageGenerator.mainCssUrl=" + site.resolve("main.css").toUri(),
				"-Dcom.velmetia.help.generator.PageGenerator.ieCssUrl=" + site.resolve("ie.css").toUri(),
				HelpGeneratorMain.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), log);

		String en = Files.readString(dir.resolve("help/tutorials/overview.xhtml"));
		assertTrue(en.contains("<title>Overview</title>") && en.contains("<p>Start here</p>") && en.contains("lang=\"en\""), en);
		String de = Files.readString(dir.resolve("help/tutorials/overview_de.xhtml"));
		assertTrue(de.contains("<h1>Überblick</h1>") && de.contains("lang=\"de\""), de);
		assertEquals("body { color: black; }", Files.readString(dir.resolve("help/css/main.css")));
		assertEquals("body { zoom: 1; }", Files.readString(dir.resolve("help/css/ie.css")));
	}
}
