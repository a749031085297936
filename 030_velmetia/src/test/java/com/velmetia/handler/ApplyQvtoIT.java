package com.velmetia.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.handler.probe.QvtoProbe;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import com.velmetia.umllab.intro.ProbeBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the assembled program headless with its OSGi console, installs QvtoProbe from there and
 * reads what it found: the apply-transformation operation is registered with the core's operation
 * executor and runs on the element; with no QVT Operational engine in this build the run ends
 * with the engine's error, which reaches the caller, and the model stays as it was.
 */
class ApplyQvtoIT {

	@TempDir
	Path tmp;

	@Test
	void operationRunsOnTheSelectedElementAndLeavesTheModelWithoutAnEngine() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
		Path dir = Files.createDirectories(tmp.resolve("models"));
		Files.writeString(dir.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Product\"/>", "</uml:Model>", ""));
		Files.writeString(dir.resolve("rename.qvto"), String.join("\n", "modeltype UML uses 'http://www.eclipse.org/uml2/5.0.0/UML';",
				"transformation rename(inout model : UML);", "main() { model.objectsOfType(UML::Class)->forEach(c) { c.name := 'Item'; } }", ""));
		Path probe = probeBundle();
		Path output = tmp.resolve("console.txt");
		Path workspace = tmp.resolve("workspace");

		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Declipse.ignoreApp=true", "-Dosgi.noShutdown=true", "-Dqvto.probe.dir=" + dir, "-jar",
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration", configuration.toString(),
				"-data", workspace.toString(), "-consoleLog", "-console").redirectErrorStream(true).redirectOutput(output.toFile()).start();
		String result;
		try (OutputStream console = process.getOutputStream()) {
			console.write(("install reference:file:" + probe + "/\nequinox:start com.velmetia.handler.probe\n").getBytes(StandardCharsets.UTF_8));
			console.flush();
			Path file = dir.resolve("probe.txt");
			for (int i = 0; i < 240 && !read(file).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			result = read(file);
		} finally {
			ProbeBundle.end(process);
		}
		assertTrue(result.contains("error No QVT Operational engine is available in this build: ")
				&& result.contains("state ERROR\nname Product\n"), result + "\n" + read(output));
	}

	/** The probe as a bundle of its own, from the compiled test classes. */
	private Path probeBundle() throws Exception {
		return ProbeBundle.build(tmp, QvtoProbe.class, "com.velmetia.handler.probe");
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
