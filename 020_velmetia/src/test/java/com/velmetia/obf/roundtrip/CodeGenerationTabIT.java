package com.velmetia.obf.roundtrip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.obf.roundtrip.probe.CodeGenerationTabProbe;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.velmetia.umllab.intro.ProbeBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program (under Xvfb when no display is set) on a workspace with the project
 * "shop" and its model shop.uml; a probe installed from the OSGi console shows the model
 * explorer's properties of the model's class, which without the code generation licence have no
 * code generation tabs; behind that check the code generation tab shows the folder that the
 * class takes from its model, and the box of a language sets the model's target languages. The
 * web addresses the program reads at its start point at a server of the test.
 */
class CodeGenerationTabIT {

	@TempDir
	Path tmp;

	@Test
	void theCodeGenerationTabShowsTheTargetFolderAndSetsTheTargetLanguages() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Path workspace = tmp.resolve("workspace");
		Path shop = Files.createDirectories(workspace.resolve("shop"));
		Files.writeString(shop.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Product\"/>", "</uml:Model>", ""));
		Path probe = probeBundle();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] body = "<rss><channel></channel></rss>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String local = "http://127.0.0.1:" + server.getAddress().getPort();

		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null) {
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		}
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcom.velmetia.umllab.ui.intro.RSSContentProvider.feedUrl=" + local + "/en/news/rss.xml",
				"-Dde.ixveza.platform.analytics.impl.http.SimpleUsageSender.requestUri=" + local + "/rest/statistics/launcher/usage",
				"-Dlauncher.roamingDataDirectory=" + tmp.resolve("launcher"), "-jar",
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(),
				"-configuration", configuration.toString(), "-data", workspace.toString(), "-consoleLog", "-console"));
		Path output = tmp.resolve("console.txt");
		String probeResult;
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		try (OutputStream console = process.getOutputStream()) {
			Path shown = configuration.resolve(".settings/com.velmetia.umllab.intro.prefs");
			for (int i = 0; i < 240 && !(Files.exists(shown) && Files.readString(shown).contains(com.velmetia.umllab.intro.IntroStartup.LAST_SHOWN_VERSION_KEY)); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			Thread.sleep(5000);
			console.write(("install reference:file:" + probe + "/\nequinox:start com.velmetia.obf.roundtrip.probe\n").getBytes(StandardCharsets.UTF_8));
			console.flush();
			Path result = workspace.resolve("probe.txt");
			for (int i = 0; i < 120 && !read(result).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			probeResult = read(result);
		} finally {
			ProbeBundle.end(process);
			server.stop(0);
		}
		// without the code generation licence the explorer's properties have no code generation tabs (their sections'
		// filter); the probe goes on behind that check
		String tabs = probeResult.lines().filter(line -> line.startsWith("tabs:")).findFirst().orElse("");
		assertTrue(tabs.contains(" General;") && !tabs.contains("Code Generation") && !tabs.contains("Codestyle"), probeResult);
		assertTrue(probeResult.contains("folder: /shop/src (inherited)\n"), probeResult);
		assertTrue(probeResult.contains("language box: java\n"), probeResult);
		assertTrue(probeResult.contains("target languages: [java]\n"), probeResult);
		assertTrue(probeResult.contains("folder: /shop/gen\nobserved: [/shop/src]\ntarget folder of the class: /shop/gen\n"), probeResult);
		// the observed folder selected in the list and removed with the section's button
		assertTrue(probeResult.contains("observed after removal: []\n"), probeResult);
		// the Codestyle tab offers the core profile's styled element ("standard"), which a click applies to the class
		assertTrue(probeResult.contains("code style: standard\napplied: [UMLLabProfile::StyledElement]\n"), probeResult);
	}

	/** The probe as a bundle of its own, from the compiled test classes. */
	private Path probeBundle() throws Exception {
		return ProbeBundle.build(tmp, CodeGenerationTabProbe.class, "com.velmetia.obf.roundtrip.probe");
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
