package com.velmetia.help.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.help.wizard.probe.ExampleProbe;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.velmetia.umllab.intro.ProbeBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program (under Xvfb when no display is set), installs ExampleProbe from the
 * OSGi console, which finishes the example wizard, and checks the project it installed.
 */
class HelpWizardIT {

	@TempDir
	Path tmp;

	@Test
	void wizardInstallsTheExampleProject() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
		Path out = tmp.resolve("probe.txt");
		Path output = tmp.resolve("console.txt");
		Path workspace = tmp.resolve("workspace");
		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null)
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dexample.probe.out=" + out,
				"-jar", eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration",
				configuration.toString(), "-data", workspace.toString(), "-consoleLog", "-console"));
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
			console.write(("install reference:file:" + probeBundle() + "/\nequinox:start com.velmetia.help.wizard.probe\n")
					.getBytes(StandardCharsets.UTF_8));
			console.flush();
			for (int i = 0; i < 240 && !read(out).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			result = read(out);
		} finally {
			ProbeBundle.end(process);
		}
		assertEquals("finish true\nopen true\nmodel true\ndone\n", result, read(output));
		assertTrue(Files.readString(workspace.resolve("UmlLabExample/model/example.uml")).contains("name=\"Order\""));
	}

	/** The probe as a bundle of its own, from the compiled test classes. */
	private Path probeBundle() throws Exception {
		return ProbeBundle.build(tmp, ExampleProbe.class, "com.velmetia.help.wizard.probe");
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
