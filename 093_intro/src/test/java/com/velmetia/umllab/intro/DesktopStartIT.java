package com.velmetia.umllab.intro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the desktop program as the README does (the IDE workbench with the program's plug-ins,
 * under Xvfb when no display is set), waits for the welcome page, then asks the OSGi console for
 * the plug-ins' states and to close. The news feed and the usage service are a server on this
 * machine, named by the settings the program reads: the welcome page reads the news from it, and
 * the core's usage heartbeat reaches it.
 */
class DesktopStartIT {

	@TempDir
	Path tmp;

	@Test
	void workbenchOpensTheWelcomePageWithThePlugInsActive() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Path workspace = tmp.resolve("workspace");
		Path output = tmp.resolve("console.txt");

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> requests = new CopyOnWriteArrayList<>();
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "<rss><channel><item><title>Local news</title><description>From this machine</description></item></channel></rss>"
					.getBytes(StandardCharsets.UTF_8);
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
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-showsplash",
				"-configuration", configuration.toString(), "-data", workspace.toString(), "-consoleLog", "-console"));
		String startLog;
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		try (OutputStream console = process.getOutputStream()) {
			// the welcome page's startup records the version it was shown for before it opens
			Path shown = configuration.resolve(".settings/com.velmetia.umllab.intro.prefs");
			for (int i = 0; i < 240 && !(Files.exists(shown) && Files.readString(shown).contains(IntroStartup.LAST_SHOWN_VERSION_KEY)); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			Thread.sleep(10000);
			// the log of the start; closing through the console while the licence dialog that an
			// unlicensed start opens is still up tears down its event loop, which logs on its own
			startLog = read(workspace.resolve(".metadata/.log"));
			console.write("ss com.velmetia.umllab\nclose\ny\n".getBytes(StandardCharsets.UTF_8));
			console.flush();
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not close");
		} finally {
			process.destroyForcibly();
			server.stop(0);
		}
		String log = read(output);
		assertEquals(0, process.exitValue(), log);
		for (String plugin : List.of("com.velmetia.umllab", "com.velmetia.umllab.intro", "com.velmetia.umllab.branding")) {
			assertTrue(log.matches("(?s).*\\bACTIVE\\s+" + plugin.replace(".", "\\.") + "_.*"), plugin + " not active:\n" + log);
		}
		// the workbench saved its layout on closing, with the welcome page open in it
		try (Stream<Path> files = Files.walk(workspace.resolve(".metadata"))) {
			Path model = files.filter(p -> p.getFileName().toString().equals("workbench.xmi")).findFirst().orElseThrow();
			assertTrue(Files.readString(model).contains("com.velmetia.umllab.intro.IntroEditor"), "no welcome page in the workbench");
		}
		// the welcome page read the news, and the usage heartbeat went out as a JSON batch
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /en/news/rss.xml?firstTimeInWeek=")), requests::toString);
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /rest/statistics/launcher/usage [")
				&& r.contains("\"event\":\"UMLLabHeartbeat\"")), requests::toString);
		// an entry of the program's plug-ins, or a stack trace through their code
		List<String> ours = startLog.lines().filter(l -> l.contains("com.velmetia") || l.contains("de.ixveza"))
				.collect(Collectors.toList());
		assertTrue(ours.isEmpty(), () -> "the program's plug-ins logged: " + ours);
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}
}
