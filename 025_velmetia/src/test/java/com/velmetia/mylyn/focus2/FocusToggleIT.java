package com.velmetia.mylyn.focus2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.mylyn.focus2.probe.FocusProbe;
import com.velmetia.umllab.intro.ProbeBundle;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program (under Xvfb when no display is set), installs FocusProbe from the OSGi
 * console and checks what it found: the focus updater and the selection monitor start with the
 * first task activation, the task's context focuses the classes the user worked on in the loaded
 * model (the one marked as a landmark in bold), the focus commands switch plain and extended focus, which exclude each other, the two
 * selection commands select a selected diagram node's element in the model tree, and
 * the create command makes the task's context diagram of the task's context model; behind the class
 * diagram editor's licence check, Extend Focus draws the focused classes apart in an open class
 * diagram with nothing logged, and the context diagram shows the task context's classes; once both
 * are closed, a context change logs nothing.
 */
class FocusToggleIT {

	@TempDir
	Path tmp;

	@Test
	void taskContextIsFocusedFocusModesToggleAndTheContextDiagramIsCreated() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
		// the model of the workspace's project shop, which the probe creates
		Path model = Files.createDirectories(tmp.resolve("workspace/shop")).resolve("shop.uml");
		Files.writeString(model, String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Order\"/>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c2\" name=\"Item\"/>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c3\" name=\"Invoice\"/>", "</uml:Model>", ""));
		Path out = tmp.resolve("probe.txt");
		Path output = tmp.resolve("console.txt");
		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null)
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfocus.probe.out=" + out, "-jar",
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration", configuration.toString(),
				"-data", tmp.resolve("workspace").toString(), "-consoleLog", "-console"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		String result;
		try (OutputStream console = process.getOutputStream()) {
			// the workbench is up once the welcome page's startup has recorded its version
			Path shown = configuration.resolve(".settings/com.velmetia.umllab.intro.prefs");
			for (int i = 0; i < 240 && !read(shown).contains("lastShownVersion"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			Thread.sleep(5000);
			console.write(("install reference:file:" + probeBundle() + "/\nequinox:start com.velmetia.mylyn.focus2.probe\n")
					.getBytes(StandardCharsets.UTF_8));
			console.flush();
			for (int i = 0; i < 480 && !read(out).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			result = read(out);
		} finally {
			ProbeBundle.end(process);
		}
		assertEquals(String.join("\n", "updater false", "updater true", "focused Item landmark", "focused Order",
				"start: focus false, extend false, focused false",
				"focus: focus true, extend false, focused true",
				"extend: focus false, extend true, focused true",
				"focus: focus true, extend false, focused true",
				"combo: focus false, extend false, focused false",
				"combo: focus true, extend false, focused true",
				// SelectNamedElementsHandler, RefreshingFocusHandler: the selected node's element selected in the model tree
				"select named [Order]", "refresh focus [Item]",
				// the class diagram editor opens it behind its licence check
				"create 0", "diagram context.umlcd of Mylyn Task Context Model",
				// behind the check: Extend Focus inserts the focused classes into the open diagram and lays them out, and is done
				"extend focus on the open diagram: [Item, Order] apart true, logged [], focus updates after it 0",
				// the context diagram shows the task context's classes, of the package that most of them are in
				"context diagram of shop shows [Item, Order]",
				// the closed diagrams get no focus updates: a context change logs nothing
				"diagrams closed, Invoice selected with extend true: focus updated true, logged []", "done", ""), result, read(output));
	}

	/**
	 * The probe as a bundle of its own, from the compiled test classes; the Mylyn packages are split
	 * between the served Mylyn 2.0 bundles and the stand-ins, so it requires those bundles as the
	 * program's plug-ins do.
	 */
	private Path probeBundle() throws Exception {
		Path probe = ProbeBundle.build(tmp, FocusProbe.class, "com.velmetia.mylyn.focus2.probe");
		Files.writeString(probe.resolve("META-INF/MANIFEST.MF"), "Require-Bundle: com.velmetia.stubs,org.eclipse.mylyn.context.core,"
				+ "org.eclipse.mylyn.tasks.core,org.eclipse.mylyn.monitor.core\n", StandardOpenOption.APPEND);
		return probe;
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
