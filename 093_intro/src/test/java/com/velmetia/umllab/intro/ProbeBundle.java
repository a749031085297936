package com.velmetia.umllab.intro;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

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

	/** The file's text, or "" where it can't be read (yet). */
	public static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

	/** Ends a program started under xvfb-run: the program and its X server, then xvfb-run itself. */
	public static void end(Process process) throws InterruptedException {
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly().waitFor();
	}
}
