package com.velmetia.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.adapters.restoreprobe.RestoreProbe;
import com.velmetia.umllab.intro.IntroStartup;
import com.velmetia.umllab.intro.ProbeBundle;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as the README does and, through a probe installed from the console
 * (RestoreProbe), loads the code writing information of a small model after one of its two
 * generated files changed, which restores the model's code details.
 */
class RestorePersistentDataIT {

	@TempDir
	Path tmp;

	@Test
	void changedGeneratedFileIsOfferedForReengineering() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Path workspace = tmp.resolve("workspace");
		Path output = tmp.resolve("console.txt");
		Path shop = Files.createDirectories(workspace.resolve("shop/src/shop"));
		Files.writeString(workspace.resolve("shop/.project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		Files.writeString(workspace.resolve("shop/shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c\" name=\"Customer\"/>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"o\" name=\"Order\"/>", "</uml:Model>", ""));
		Files.writeString(shop.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		Files.writeString(shop.resolve("Order.java"), "package shop;\n\npublic class Order {\n}\n");
		Path probe = ProbeBundle.build(tmp, RestoreProbe.class, "com.velmetia.adapters.restoreprobe");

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
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + ProbeBundle.read(output));
				Thread.sleep(500);
			}
			Thread.sleep(10000);
			console.write(("install reference:file:" + probe + "/\nequinox:start com.velmetia.adapters.restoreprobe\n").getBytes(StandardCharsets.UTF_8));
			console.flush();
			Path result = workspace.resolve("probe.txt");
			for (int i = 0; i < 240 && !ProbeBundle.read(result).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + ProbeBundle.read(output));
				Thread.sleep(500);
			}
			probeResult = ProbeBundle.read(result);
			log = ProbeBundle.read(workspace.resolve(".metadata/.bak_0.log")) + ProbeBundle.read(workspace.resolve(".metadata/.log"));
			console.write("close\ny\n".getBytes(StandardCharsets.UTF_8));
			console.flush();
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not close");
		} finally {
			ProbeBundle.end(process);
		}
		// the restore that the code details listener runs finds Order.java changed since its
		// stamp and offers it alone for re-engineering, as a modified file; Customer.java is
		// unchanged and only gets back the checksum that the loaded information lacks; the
		// dialog's choice (no new files) is kept where the model's preferences read it
		assertEquals(List.of("offered changed Order.java", "Customer.java checksum of the file",
				"Order.java checksum unknown", "import confirmed", "new files false", "done"),
				probeResult.lines().toList(), probeResult + log);
	}
}
