package com.velmetia.umllab.importer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.umllab.importer.probe.JarImportProbe;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program and, through JarImportProbe, copy-imports an archive whose .project
 * sits at its top level, with each of the two import operations.
 */
class ProjectImportIT {

	@TempDir
	Path tmp;

	@Test
	void anArchiveWithItsProjectAtTheTopIsImported() throws Exception {
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(tmp.resolve("shop.jar")))) {
			put(jar, ".project", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name><comment></comment>"
					+ "<projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
			put(jar, "model/shop.uml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<uml:Model xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" name=\"shop\"/>\n");
		}
		Path workspace = Files.createDirectories(tmp.resolve("workspace"));
		String probeResult = ProbeBundle.run(tmp, workspace, JarImportProbe.class, "com.velmetia.umllab.importer.probe")[0];
		assertTrue(probeResult.contains("project: shop, open true, model true\n"), probeResult);
		assertTrue(probeResult.contains("again: shop, open true, model true\n"), probeResult);
	}

	private static void put(JarOutputStream jar, String name, String text) throws Exception {
		jar.putNextEntry(new ZipEntry(name));
		jar.write(text.getBytes(StandardCharsets.UTF_8));
		jar.closeEntry();
	}
}
