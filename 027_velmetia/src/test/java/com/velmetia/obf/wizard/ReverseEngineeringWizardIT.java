package com.velmetia.obf.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.reverse.probe.ReverseProbe;
import com.velmetia.obf.wizard.edit.ProbeEditor;
import com.velmetia.obf.wizard.reverseprobe.ReverseWizardProbe;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program on a workspace with the Java project "shop", its model shop.uml and a
 * source folder with two classes; a probe installed from the OSGi console runs "Reverse
 * Engineer..." on the model file, checks the source folder in the wizard and finishes it; behind
 * the licence check it shows the classes and the class diagram that the wizard's files give.
 */
class ReverseEngineeringWizardIT {

	@TempDir
	Path tmp;

	@Test
	void theWizardHandsTheCheckedSourceFolderToTheRoundTripWhoseLicenceCheckRefusesEachFile() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		// a Java project, whose tree in the wizard holds compilation units
		Files.writeString(shop.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec>"
				+ "<natures><nature>org.eclipse.jdt.core.javanature</nature></natures></projectDescription>\n");
		Files.writeString(shop.resolve(".classpath"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>"
				+ "<classpathentry kind=\"src\" path=\"src\"/><classpathentry kind=\"output\" path=\"bin\"/></classpath>\n");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\"/>",
				""));
		Path sources = Files.createDirectories(shop.resolve("src/shop"));
		Files.writeString(sources.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		// laid out as the code generation's templates lay it out (ReverseEngineerIT)
		Files.writeString(sources.resolve("Order.java"), "package shop;\n\npublic class Order {\n\nprivate Customer customer;\n\n"
				+ "public void ship(String address) {\n}\n}\n");
		// the probe takes along ReverseEngineerIT's probe, whose parse behind the licence check it
		// runs, and the class diagram editor as EditClassDiagramIT's probe opens it
		for (Class<?> helper : List.of(ReverseProbe.class, ProbeEditor.class)) {
			Path classes = Paths.get(helper.getResource(helper.getSimpleName() + ".class").toURI()).getParent();
			Path pkg = Files.createDirectories(tmp.resolve("probe").resolve(helper.getPackageName().replace('.', '/')));
			try (var files = Files.list(classes)) {
				for (Path c : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith(helper.getSimpleName()))::iterator)
					Files.copy(c, pkg.resolve(c.getFileName().toString()));
			}
		}
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseWizardProbe.class, "com.velmetia.obf.wizard.reverseprobe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		assertTrue(lines.contains("command: Reverse Engineer..."), probeResult);
		assertTrue(lines.contains("wizard: contentsPage 'Populate model and diagram'"), probeResult);
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("tree: shop [") && l.contains("src")), probeResult);
		// the checked folder's files (its compilation units' files) are what the wizard hands on
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("resources: [") && l.contains("/shop/src/shop/Customer.java")
				&& l.contains("/shop/src/shop/Order.java")), probeResult);
		assertTrue(lines.contains("finish enabled: true"), probeResult);
		assertTrue(lines.contains("wizard closed: true"), probeResult);
		// the round trip ran on both files of the checked folder, and the parser's round-trip
		// licence check refused each: the program's feedback lists them as not understood, and the
		// model stays as it was
		String log = ProbeBundle.read(workspace.resolve(".metadata/.log"));
		assertTrue(lines.contains("dialog '' [/shop/src/shop/Customer.java, /shop/src/shop/Order.java]"), probeResult + log);
		// the drop handler is registered, and offers no command for a dropped Java file while the
		// round-trip licence is refused
		assertTrue(lines.contains("drop command: null"), probeResult);
		assertTrue(lines.contains("model shop []"), probeResult);
		// behind the parser's licence check (ReverseEngineerIT): the wizard's checked files end as
		// classes in the model
		assertTrue(lines.contains("behind the check: class Customer []"), probeResult);
		assertTrue(lines.contains("behind the check: class Order [customer:Customer, ship[address:String]]"), probeResult);
		// the wizard's diagram creation (one diagram per package) makes the model's class diagram,
		// which opens behind the class diagram editor's licence check (its dialog closed) showing
		// package shop, which the parse created with the classes in it (ReverseEngineerIT), and the
		// package's diagram showing them (in no fixed order)
		String diagram = "diagram [platform:/resource/shop/shop_shop.umlcd, ";
		int diagrams = lines.indexOf("diagrams true");
		assertEquals(List.of("diagram [platform:/resource/shop/shop_.umlcd, shop]", "done"), List.of(lines.get(lines.size() - 3),
				lines.get(lines.size() - 1)), probeResult + ProbeBundle.read(workspace.resolve(".metadata/.log")));
		assertTrue(diagrams > 0 && diagrams < lines.size() - 4
				&& lines.subList(diagrams + 1, lines.size() - 3).stream().allMatch("dialog '' []"::equals), probeResult);
		String shown = lines.get(lines.size() - 2);
		assertTrue(shown.startsWith(diagram) && Set.of(shown.substring(diagram.length(), shown.length() - 1).split(", "))
				.equals(Set.of("Customer", "Order")), probeResult);
		assertTrue(log.contains("No license for Reverse Engineering available."), log);
	}
}
