package com.velmetia.obf.reverse.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.reverse.action.changeprobe.ChangedFileProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program on a workspace with the Java project "shop", its model shop.uml and
 * two classes in src/shop; a probe installed from the OSGi console changes a source file known to
 * the model, adapts a compilation unit as "Round Trip..." does and runs "Reparse All", "Clear
 * Code Details", "Parse and View" on a Java file, on a class selected in a diagram, "Update from Class Path" and, on the model,
 * "Reverse Engineer".
 */
class RoundTripOnChangeIT {

	@TempDir
	Path tmp;

	@Test
	void aChangedSourceFileIsPickedUpForTheRoundTripWhoseLicenceCheckRefusesIt() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = Files.createDirectories(workspace.resolve("shop"));
		Files.writeString(shop.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec>"
				+ "<natures><nature>org.eclipse.jdt.core.javanature</nature></natures></projectDescription>\n");
		Files.writeString(shop.resolve(".classpath"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>"
				+ "<classpathentry kind=\"src\" path=\"src\"/><classpathentry kind=\"output\" path=\"bin\"/></classpath>\n");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Package\" xmi:id=\"p\" name=\"shop\">",
				"    <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c\" name=\"Customer\"/>", "  </packagedElement>", "</uml:Model>", ""));
		Path sources = Files.createDirectories(shop.resolve("src/shop"));
		Files.writeString(sources.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		Files.writeString(sources.resolve("Order.java"), "package shop;\n\npublic class Order {\n}\n");
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, ChangedFileProbe.class, "com.velmetia.obf.reverse.action.changeprobe");
		String log = ProbeBundle.read(workspace.resolve(".metadata/.log"));
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		assertTrue(lines.contains("program's listener: com.velmetia.obf.roundtrip2.RoundtripListener"), probeResult);
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("save participants: [") && l.contains("PackageCacheUpdater")), probeResult);
		// the project's preference "Parse changed files" decides whether a change is picked up
		assertTrue(lines.contains("changed files off: []"), probeResult);
		assertTrue(lines.contains("changed files on: [/shop/src/shop/Customer.java]"), probeResult);
		// the program's listener refused at its licence check: it scheduled no update
		assertTrue(lines.contains("program's update jobs: []"), probeResult);
		// the parse of the picked-up file reached the parser, whose licence check refused it
		assertTrue(lines.contains("dialog '' [/shop/src/shop/Customer.java]"), probeResult + log);
		assertTrue(log.contains("!MESSAGE Initializing parsing of '/shop/src/shop/Customer.java'"), log);
		assertTrue(log.contains("No license for Reverse Engineering available."), log);
		// a compilation unit stands for its source file
		assertTrue(lines.contains("round trip selection: [/shop/src/shop/Order.java]"), probeResult);
		// "Reparse All": the file known to the model, and with the preference "Parse new/created
		// files" the new one of its source folder too
		int reparse = lines.indexOf("command: Reparse All");
		assertEquals(List.of("command: Reparse All", "dialog '' [/shop/src/shop/Customer.java]", "command: Reparse All",
				"dialog '' [/shop/src/shop/Customer.java, /shop/src/shop/Order.java]"), lines.subList(reparse, reparse + 4), probeResult + log);
		// "Parse and View" on a Java file: the engine's parse, whose licence check refuses it
		assertTrue(lines.contains("parse and view: java.lang.IllegalStateException: "
				+ "com.velmetia.obf.exception.LicenseException: No license for Reverse Engineering available."), probeResult + log);
		// "Clear Code Details": the model forgets the files it knew
		int clear = lines.indexOf("command: Clear Code Details");
		assertEquals("known files: []", lines.get(clear + 1), probeResult);
		// "Update from Class Path" on the class Customer: the Java type of its qualified name
		assertEquals(List.of("command: Update from Class Path", "dialog '' [/shop/src/shop/Customer.java]"),
				lines.subList(clear + 2, clear + 4), probeResult + log);
		// "Reverse Engineer" (UML Lab > Code Generation) without an editor finds no model; on the
		// model of the active editor it parses the files of its code generation folder
		assertTrue(lines.get(clear + 4).startsWith("menu: [") && lines.get(clear + 4).contains("Reverse Engineer"), probeResult);
		assertTrue(log.contains("!MESSAGE Failed to obtain model root from active editor."), log);
		assertEquals(List.of("command: Reverse Engineer", "command: Reverse Engineer", "dialog '' [/shop/src/shop/Customer.java, /shop/src/shop/Order.java]", "done"),
				lines.subList(clear + 5, lines.size()), probeResult + log);
	}
}
