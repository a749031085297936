package com.velmetia.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.linking.probe.NavigationProbe;
import com.velmetia.umllab.intro.IntroStartup;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.velmetia.umllab.intro.ProbeBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as the README does and, through a probe installed from the console
 * (NavigationProbe), generates the code of a loaded model and navigates from an element through the
 * model explorer's "Navigate To" menu to the range that the generator recorded for it and back with the linking plug-ins' registered
 * providers and handlers, from the range through the editor's "Navigate To" menu to the template definition in the read-only template editor, and
 * shows the element's reference search ("Find Linked Elements") in the Search view.
 */
class NavigationIT {

	@TempDir
	Path tmp;

	@Test
	void elementOpensItsCodeRangeInTheEditorAndTheSelectionLeadsBack() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Path workspace = tmp.resolve("workspace");
		Path output = tmp.resolve("console.txt");
		Files.createDirectories(workspace.resolve("shop"));
		Files.writeString(workspace.resolve("shop/.project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		Files.writeString(workspace.resolve("shop/shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\""
						+ " xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				// the model's target folder, as the code generation section of the properties sets it
				"  <eAnnotations xmi:id=\"a\" source=\"http://ns.ixveza.de/umllab\"><contents xmi:type=\"ecore:EAnnotation\" xmi:id=\"g\""
						+ " source=\"http://ns.vendor.example/umllab/codegen\"><details xmi:id=\"d\" key=\"codegenDirectory\" value=\"/shop/src\"/>"
						+ "</contents></eAnnotations>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Order\"/>", "</uml:Model>", ""));
		Files.writeString(workspace.resolve("shop/spec.txt"), "the order's specification\n");
		Path probe = probeBundle();

		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null) {
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		}
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dlauncher.roamingDataDirectory=" + tmp.resolve("launcher"), "-jar",
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(),
				"-configuration", configuration.toString(), "-data", workspace.toString(), "-consoleLog", "-console"));
		String probeResult, probeLog;
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		try (OutputStream console = process.getOutputStream()) {
			Path shown = configuration.resolve(".settings/com.velmetia.umllab.intro.prefs");
			for (int i = 0; i < 240 && !(Files.exists(shown) && Files.readString(shown).contains(IntroStartup.LAST_SHOWN_VERSION_KEY)); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			Thread.sleep(10000);
			String startLog = read(workspace.resolve(".metadata/.log"));
			console.write(("install reference:file:" + probe + "/\nequinox:start com.velmetia.linking.probe\n").getBytes(StandardCharsets.UTF_8));
			console.flush();
			Path result = workspace.resolve("probe.txt");
			for (int i = 0; i < 120 && !read(result).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			probeResult = read(result);
			// the licence dialog that the probe closed reports the missing licence, and the licence notice
			// its missing images (it shows its texts); the template load has the reverse engine translate
			// the templates (see README, 002)
			probeLog = Stream.of(read(workspace.resolve(".metadata/.log")).substring(startLog.length()).split("(?m)^(?=!ENTRY)"))
					.filter(e -> !e.contains("!MESSAGE No valid license is available.") && !e.startsWith("!ENTRY com.velmetia.codegen.reverse")
							&& !e.contains("!MESSAGE Unable to create image from file 'icons/license/"))
					.collect(Collectors.joining());
			console.write("close\ny\n".getBytes(StandardCharsets.UTF_8));
			console.flush();
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not close");
		} finally {
			ProbeBundle.end(process);
		}
		// the generated file, all of it the class's code, as the first generation wrote it and as the
		// third wrote it, after Order got an attribute and then another one before it
		String source = "public class Order {\n}\n";
		assertEquals("public class Order {\n\npublic Order first;\n\npublic Order next;\n}\n", Files.readString(workspace.resolve("shop/src/Order.java")));
		assertEquals(List.of("element Model#platform:/resource/shop/shop.uml#shop::Order",
				// the element's "Navigate To" menu in the model explorer, then the range's in the editor
				// the element's links, all of them made by the range collection handler from the generator's ranges
				"navigate to [Source (/shop/src/Order.java), Template (java::Model::body), , Associate Document with Selection]",
				"editor Order.java 0 " + source.length() + " of " + source.length(),
				"back [Model#platform:/resource/shop/shop.uml#shop::Order]",
				// one item per category; no other source range
				"navigate to [Model (...source/shop/shop.uml), Template (java::Model::body), No source code location found, , Associate Document with Selection]",
				// the definition as the template parser reads it: from its DEFINE keyword to the end of its ENDDEFINE tag
				"template org.eclipse.xpand.editor.XpandEditorReadonly java::Model::body 1 774 of 765 editable false",
				// the document associated with Order's model resource, offered in the model's menu
				"associated Model#platform:/resource/shop/shop.uml#shop true navigate to [Document (...kspace/shop/spec.txt), , Associate Document with Selection]",
				"commands [Associate Document with Selection, Find Linked Elements, Linking Cache Status, Navigate To, Refresh Navigation Targets]",
				"dialog CacheStatusDialog", "search Searching for references of element 'shop::Order' - 2 references",
				"  Source > /shop/src/Order.java > 0," + source.length(), "  Template > java::Model::body > 366,1140",
				// the round-trip UI's listener of code generation, started with the task's context
				"resource monitoring while generating false", "resource monitoring after true",
				// generated a second time, after Order got an attribute: the element's menu opens its new
				// range, and the editor's menu on the attribute's range lists its targets (the template the member
				// definition, java::Model::member(uml::Classifier), shortened)
				"generated again, navigate to [Source (/shop/src/Order.java), Template (java::Model::body), , Associate Document with Selection]",
				"editor 0 21 of public class Order {||public Order next;|}| navigate to [Model (...source/shop/shop.uml), Template (...ber(uml::Classifier)), "
						+ "No source code location found, , Associate Document with Selection]",
				// generated a third time, after first was added before next: next's menu opens next's moved range, and
				// the editor's selection in first leads to first alone (none of them to a range of a generation before)
				"next |public Order next;| back from first [Model#platform:/resource/shop/shop.uml#shop::Order::first]",
				"done"), probeResult.lines().collect(Collectors.toList()));
		assertTrue(probeLog.isBlank(), probeLog);
	}

	/**
	 * The probe as a bundle of its own, from the compiled test classes; it requires the bundles of
	 * the split Mylyn packages as FocusToggleIT's probe does.
	 */
	private Path probeBundle() throws Exception {
		Path probe = ProbeBundle.build(tmp, NavigationProbe.class, "com.velmetia.linking.probe");
		Files.writeString(probe.resolve("META-INF/MANIFEST.MF"), "Require-Bundle: com.velmetia.stubs,org.eclipse.mylyn.tasks.core\n",
				StandardOpenOption.APPEND);
		return probe;
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
