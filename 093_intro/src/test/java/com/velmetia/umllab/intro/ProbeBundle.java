package com.velmetia.umllab.intro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * A probe that a start test installs into the running program through the OSGi console: the
 * package of its activator, from the compiled test classes, as a bundle of its own.
 */
public final class ProbeBundle {

	private ProbeBundle() {
	}

	/** The bundle folder, made in the given folder. */
	public static Path build(Path folder, Class<?> activator, String symbolicName) throws Exception {
		Path classes = Paths.get(activator.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path bundle = folder.resolve("probe");
		String pkg = activator.getPackageName().replace('.', '/');
		Files.createDirectories(bundle.resolve(pkg));
		Files.createDirectories(bundle.resolve("META-INF"));
		try (Stream<Path> files = Files.list(classes.resolve(pkg))) {
			for (Path c : (Iterable<Path>) files::iterator)
				Files.copy(c, bundle.resolve(pkg).resolve(c.getFileName().toString()));
		}
		Files.writeString(bundle.resolve("META-INF/MANIFEST.MF"), String.join("\n", "Manifest-Version: 1.0", "Bundle-ManifestVersion: 2",
				"Bundle-SymbolicName: " + symbolicName, "Bundle-Version: 1.0.0", "Bundle-Activator: " + activator.getName(),
				"DynamicImport-Package: *", ""));
		return bundle;
	}

	/**
	 * Starts the desktop program as the README does (under Xvfb where no display is set) on the
	 * workspace, installs the probe once the welcome page was shown, and returns what the probe
	 * wrote to the workspace's probe.txt (ended by "done") and then the workspace's log; the
	 * program then closes.
	 */
	public static String[] run(Path tmp, Path workspace, Class<?> activator, String symbolicName) throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Path output = tmp.resolve("console.txt");
		Path probe = build(tmp, activator, symbolicName);

		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null) {
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		}
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dlauncher.roamingDataDirectory=" + tmp.resolve("launcher"), "-jar",
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(),
				"-configuration", configuration.toString(), "-data", workspace.toString(), "-consoleLog", "-console"));
		String probeResult, log;
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		try (OutputStream console = process.getOutputStream()) {
			Path shown = configuration.resolve(".settings/com.velmetia.umllab.intro.prefs");
			for (int i = 0; i < 240 && !(Files.exists(shown) && Files.readString(shown).contains(IntroStartup.LAST_SHOWN_VERSION_KEY)); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			Thread.sleep(10000);
			console.write(("install reference:file:" + probe + "/\nequinox:start " + symbolicName + "\n").getBytes(StandardCharsets.UTF_8));
			console.flush();
			Path result = workspace.resolve("probe.txt");
			for (int i = 0; i < 240 && !read(result).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			probeResult = read(result);
			log = read(workspace.resolve(".metadata/.bak_0.log")) + read(workspace.resolve(".metadata/.log"));
			console.write("close\ny\n".getBytes(StandardCharsets.UTF_8));
			console.flush();
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not close");
		} finally {
			end(process);
		}
		return new String[] { probeResult, log };
	}

	/** The file's text, or "" where it can't be read (yet). */
	public static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

	/** Compiles the files with the JDK's compiler into the classes folder: the compiler's diagnostics, or null where they compiled. */
	public static String compileErrors(List<Path> files, Path classes) throws IOException {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		try (StandardJavaFileManager manager = compiler.getStandardFileManager(diagnostics, null, null)) {
			return compiler.getTask(null, manager, diagnostics, List.of("-d", classes.toString()), null,
					manager.getJavaFileObjectsFromPaths(files)).call() ? null : diagnostics.getDiagnostics().toString();
		}
	}

	/** Ends a program started under xvfb-run: the program and its X server, then xvfb-run itself. */
	public static void end(Process process) throws InterruptedException {
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly().waitFor();
	}
}
