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
import com.velmetia.umllab.intro.probe.ModelExplorerProbe;

/**
 * Starts the desktop program as the README does (the IDE workbench with the program's plug-ins,
 * under Xvfb when no display is set), waits for the welcome page, opens the Model Explorer on a
 * project of the workspace, copies a class into another package, saves, deletes a class, saves,
 * undoes and redoes the delete, renames a class,
 * unloads the model and edits and saves a profile through a probe installed from the console
 * (ModelExplorerProbe), then asks the OSGi console for the plug-ins' states and to close. The news
 * feed and the usage service are a server on this machine, named by the settings the program
 * reads: the welcome page reads the news from it; the core's usage heartbeat, held back without a
 * licence whose terms are accepted, does not reach it.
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
		Path shop = Files.createDirectories(workspace.resolve("shop"));
		Files.writeString(shop.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Package\" xmi:id=\"p1\" name=\"catalog\">",
				"    <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Product\"/>",
				"    <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c2\" name=\"Category\"/>",
				"  </packagedElement>",
				"  <packagedElement xmi:type=\"uml:Package\" xmi:id=\"p2\" name=\"orders\"/>",
				"</uml:Model>", ""));
		Files.writeString(shop.resolve("shop.profile.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Profile xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"pr\" name=\"shopping\">",
				"  <packagedElement xmi:type=\"uml:Stereotype\" xmi:id=\"s1\" name=\"Entity\"/>", "</uml:Profile>", ""));
		Path probe = probeBundle();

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
		String startLog, probeResult, probeLog;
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
			console.write(("install reference:file:" + probe + "/\nequinox:start com.velmetia.umllab.probe\n").getBytes(StandardCharsets.UTF_8));
			console.flush();
			Path result = workspace.resolve("probe.txt");
			for (int i = 0; i < 480 && !read(result).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			probeResult = read(result);
			// what the program logged while the probe worked: the licence dialog that it closed
			// reports the missing licence, the licence notice its missing images (it shows its texts),
			// and nothing else comes
			probeLog = Stream.of(read(workspace.resolve(".metadata/.log")).substring(startLog.length()).split("(?m)^(?=!ENTRY)"))
					.filter(e -> !e.contains("!MESSAGE No valid license is available.")
							&& !e.contains("!MESSAGE Unable to create image from file 'icons/license/")).collect(Collectors.joining());
			console.write("ss com.velmetia.umllab\nclose\ny\n".getBytes(StandardCharsets.UTF_8));
			console.flush();
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not close");
		} finally {
			ProbeBundle.end(process);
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
		// the Model Explorer shows the model of the project, with its packages and classes
		assertTrue(probeResult.matches("(?s).*\\n\\s+Model shop\\n\\s+Package catalog\\n\\s+Class Category\\n\\s+Class Product\\n\\s+Package orders\\n.*"),
				probeResult);
		// copy and paste put a second Product into orders, which made the model dirty; saving wrote it
		assertTrue(probeResult.matches("(?s).*pasted:\\n\\s+Model shop\\n\\s+Package catalog\\n\\s+Class Category\\n\\s+Class Product\\n"
				+ "\\s+Package orders\\n\\s+Class Product\\ndirty after the paste: true\\ndirty after the save: false\\n.*"), probeResult);
		// the explorer's "Delete" took catalog's Product out of the model; saved from the explorer (no step to undo),
		// Edit > Undo with the explorer active brought it back, Redo took it out again; "Rename..." renamed Category;
		// "Unload Model" asked to save the dirty model, saved it and unloaded it; saving the profile unloaded it
		// and read the saved file again
		assertTrue(probeResult.matches("(?s).*deleted:\\n\\s+Model shop\\n\\s+Package catalog\\n\\s+Class Category\\n\\s+Package orders\\n\\s+Class Product\\n"
				+ "dirty after saving the delete: false\\n"
				+ "undone:\\n\\s+Model shop\\n\\s+Package catalog\\n\\s+Class Category\\n\\s+Class Product\\n\\s+Package orders\\n\\s+Class Product\\n"
				+ "redone:\\n\\s+Model shop\\n\\s+Package catalog\\n\\s+Class Category\\n\\s+Package orders\\n\\s+Class Product\\n"
				+ "renamed:\\n\\s+Model shop\\n\\s+Package catalog\\n\\s+Class Group\\n\\s+Package orders\\n\\s+Class Product\\n"
				+ "asked: Save Resource\\nunloaded:\\nprofile after the save: read again \\[Table\\]\\n.*done\\n.*"), probeResult);
		String saved = read(shop.resolve("shop.uml"));
		assertTrue(saved.matches("(?s).*name=\"orders\">\\s*<packagedElement xmi:type=\"uml:Class\" [^>]*name=\"Product\"/>.*")
				&& saved.contains("name=\"Group\"/>") && saved.split("name=\"Product\"").length == 2, saved);
		assertTrue(probeLog.isBlank(), probeLog);
		// the program's feature access module holds the core's adornments of UML fields
		assertTrue(probeResult.contains("an association's ends: COMPOSITION, an end's association: PARENT\n"), probeResult);
		// the news feed was read at start and for the welcome page, which lists the news and the
		// program's change log; only the week's first reading says so
		assertEquals(List.of("GET /en/news/rss.xml?firstTimeInWeek=false ", "GET /en/news/rss.xml?firstTimeInWeek=true "),
				requests.stream().filter(r -> r.startsWith("GET /en/news/")).sorted().collect(Collectors.toList()), requests::toString);
		assertTrue(probeResult.matches("(?s).*welcome: .*What's new</h2> <div id=\"changelog\"[^>]*><div><strong>1\\.0\\.0</strong><ul><li>Class diagrams"
				+ ".*News</h2> <div id=\"news\"[^>]*><p><strong>Local news</strong>From this machine</p>.*"), probeResult);
		// without a licence whose terms are accepted the core's usage heartbeat is held back
		assertTrue(requests.stream().noneMatch(r -> r.startsWith("POST")), requests::toString);
		// an entry of the program's plug-ins, or a stack trace through their code
		List<String> ours = startLog.lines().filter(l -> l.contains("com.velmetia") || l.contains("de.ixveza"))
				.collect(Collectors.toList());
		assertTrue(ours.isEmpty(), () -> "the program's plug-ins logged: " + ours);
	}

	/** The probe as a bundle of its own, from the compiled test classes. */
	private Path probeBundle() throws Exception {
		return ProbeBundle.build(tmp, ModelExplorerProbe.class, "com.velmetia.umllab.probe");
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
