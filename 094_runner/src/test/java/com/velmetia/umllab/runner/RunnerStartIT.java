package com.velmetia.umllab.runner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the headless code generator as the README does: a command line it does not understand
 * ends with that, and a good one ends at the licence check, before any file is generated.
 */
class RunnerStartIT {

	@TempDir
	Path tmp;

	@Test
	void malformedModelListIsNotUnderstood() throws Exception {
		String out = run("-model", "2", "a.uml");
		assertTrue(out.contains("Did not understand the following parameter(s): '-model', '2', 'a.uml'"), out);
		assertFalse(out.contains("command line client requires"), out);
	}

	@Test
	void goodCommandLineIsRefusedByTheLicenceCheck() throws Exception {
		Path model = Files.writeString(tmp.resolve("m.uml"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<uml:Model xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" name=\"m\"/>\n");
		Path target = tmp.resolve("generated");
		String out = run("-model", "1", model.toString(), "-targetDirectory", target.toString());
		assertTrue(out.contains("command line client requires"), out);
		assertFalse(Files.exists(target), "the target directory was made before the licence check");
	}

	private String run(String... arguments) throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration",
				configuration.toString(), "-data", tmp.resolve("workspace").toString(), "-consoleLog", "-application",
				"com.velmetia.umllab.runner.application"));
		command.addAll(List.of(arguments));
		Path output = tmp.resolve("out.txt");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		assertTrue(process.waitFor(180, TimeUnit.SECONDS), "the runner did not end");
		String out = Files.readString(output);
		assertNotEquals(0, process.exitValue(), out);
		return out;
	}
}
