package com.velmetia.obf.propertysections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.obf.propertysections.probe.PropertyTabsProbe;
import com.velmetia.umllab.intro.IntroStartup;
import com.velmetia.umllab.intro.ProbeBundle;

import java.io.OutputStream;
import java.net.InetSocketAddress;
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
 * Starts the desktop program (under Xvfb when no display is set) on a workspace with the project
 * "shop"; a probe installed from the OSGi console (PropertyTabsProbe) selects a class in the Model
 * Explorer and changes its visibility and modifiers on the Properties view's General tab, undoes
 * the last change and saves; then it adds a qualifier to an association's end on the Association
 * tab, and a constraint to a stereotype on its Constraints tab (an error, then a warning) and one to its operation, moves the class into a new package
 * from its General tab and gives it a comment on its Comments tab, and disables the UML meta model's
 * constraints on the model's Constraints tab, and adds a keyword to the one that two classes share on
 * their General tab, saving after each; it presses Enter in the package field of two classes in different
 * packages, and shows the Association tab of an association whose ends have no names. The web addresses the
 * program reads at its start point at a server of the test.
 */
class PropertyTabsIT {

	@TempDir
	Path tmp;

	@Test
	void thePropertyTabsOfElementsSelectedInTheModelExplorerChangeTheModel() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Path workspace = tmp.resolve("workspace");
		Path shop = Files.createDirectories(workspace.resolve("shop"));
		Files.writeString(shop.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Product\"/>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c2\" name=\"Order\">",
				"    <eAnnotations xmi:id=\"k2\" source=\"http://www.eclipse.org/uml2/2.0.0/UML\"><details xmi:id=\"k2a\" key=\"entity\"/><details xmi:id=\"k2b\" key=\"billing\"/></eAnnotations>",
				"    <ownedAttribute xmi:id=\"p1\" name=\"product\" type=\"c1\" association=\"a1\"/>",
				"  </packagedElement>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c3\" name=\"Invoice\">",
				"    <eAnnotations xmi:id=\"k3\" source=\"http://www.eclipse.org/uml2/2.0.0/UML\"><details xmi:id=\"k3a\" key=\"archived\"/><details xmi:id=\"k3b\" key=\"entity\"/></eAnnotations>",
				"  </packagedElement>",
				"  <packagedElement xmi:type=\"uml:Association\" xmi:id=\"a1\" name=\"orders\" memberEnd=\"p1 p2\">",
				"    <ownedEnd xmi:id=\"p2\" name=\"order\" type=\"c2\" association=\"a1\"/>",
				"  </packagedElement>",
				"  <packagedElement xmi:type=\"uml:Association\" xmi:id=\"a2\" memberEnd=\"p3 p4\">",
				"    <ownedEnd xmi:id=\"p3\" type=\"c2\" association=\"a2\"/><ownedEnd xmi:id=\"p4\" type=\"c3\" association=\"a2\"/>",
				"  </packagedElement>",
				"  <packagedElement xmi:type=\"uml:Profile\" xmi:id=\"pr\" name=\"rules\">",
				"    <packagedElement xmi:type=\"uml:Stereotype\" xmi:id=\"st\" name=\"Audited\"><ownedOperation xmi:id=\"op\" name=\"check\"/></packagedElement>",
				"  </packagedElement>", "</uml:Model>", ""));
		Path probe = ProbeBundle.build(tmp, PropertyTabsProbe.class, "com.velmetia.obf.propertysections.probe");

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
			for (int i = 0; i < 240 && !(Files.exists(shown) && Files.readString(shown).contains(IntroStartup.LAST_SHOWN_VERSION_KEY)); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + ProbeBundle.read(output));
				Thread.sleep(500);
			}
			Thread.sleep(5000);
			console.write(("install reference:file:" + probe + "/\nequinox:start com.velmetia.obf.propertysections.probe\n")
					.getBytes(StandardCharsets.UTF_8));
			console.flush();
			Path result = workspace.resolve("probe.txt");
			for (int i = 0; i < 360 && !ProbeBundle.read(result).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + ProbeBundle.read(output));
				Thread.sleep(500);
			}
			probeResult = ProbeBundle.read(result);
			console.write("close\ny\n".getBytes(StandardCharsets.UTF_8));
			console.flush();
			String seen = probeResult;
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), () -> "the program did not close; the probe saw:\n" + seen);
		} finally {
			ProbeBundle.end(process);
			server.stop(0);
		}
		assertEquals(0, process.exitValue(), ProbeBundle.read(output));
		assertTrue(probeResult.contains("tab: General\nsections: true true\n"), probeResult);
		// both buttons ran their commands on the class; the undo took back the last one only
		assertTrue(probeResult.contains("visibility: private, abstract: true, dirty: true\n"), probeResult);
		assertTrue(probeResult.contains("undone: visibility: private, abstract: false, shown: false\nsaved\n"), probeResult);
		String saved = Files.readString(shop.resolve("shop.uml"));
		assertTrue(saved.matches("(?s).*<packagedElement xmi:type=\"uml:Class\" [^>]*name=\"Product\" visibility=\"private\"/?>.*"), saved);
		// the Association tab's section added a qualifier to the first end, which the model keeps
		assertTrue(probeResult.contains("tab: Association, group: Qualifiers of \"product\"\nqualifiers of product: qualifier, dirty: true\nsaved\n"), probeResult);
		assertTrue(saved.matches("(?s).*<ownedAttribute xmi:id=\"p1\" [^>]*aggregation=\"composite\"[^>]*>\\s*<qualifier [^>]*name=\"qualifier\".*"), saved);
		// the Constraints tab of the stereotype added a constraint in its context, which the error
		// button marked as an error (IStatus.ERROR)
		assertTrue(probeResult.contains("tab: Roles, aggregation of product: composite\ntab: Constraints\nconstraints of Audited: constraint1, context: Audited\nseverity: 4\nsaved\n"), probeResult);
		// a click on Warning while Error is selected runs one operation, the warning's (IStatus.WARNING)
		assertTrue(probeResult.contains("severity: 4\nsaved\nseverity: 2, operations: 1\nsaved\n"), probeResult);
		assertTrue(saved.matches("(?s).*<ownedRule [^>]*name=\"constraint1\".*<details [^>]*key=\"severity\" value=\"2\"/>.*"), saved);
		// the Constraints tab of the stereotype's operation added a constraint in the operation's context and showed it without an error
		assertTrue(probeResult.contains("saved\nconstraints of check: constraint1, context: check, unhandled error: false\nsaved\npackage of Product"), probeResult);
		// the General tab's package field moved Product into the package it named, created below the model
		assertTrue(probeResult.contains("package of Product: shop::catalog\nsaved\ncomment of Product: Sold by the piece\nsaved\n"), probeResult);
		assertTrue(saved.matches("(?s).*<packagedElement xmi:type=\"uml:Package\" [^>]*name=\"catalog\">\\s*<packagedElement xmi:type=\"uml:Class\" [^>]*name=\"Product\".*"), saved);
		// the Comments tab gave Product a comment with the typed body
		assertTrue(saved.matches("(?s).*name=\"Product\"[^>]*>\\s*<ownedComment [^>]*>\\s*<body>Sold by the piece</body>.*"), saved);
		// the model's Constraints tab lists the constraints that validation checks; unchecking the UML meta model's
		// disables them, which the model keeps
		assertTrue(probeResult.contains("tab: Constraints, constraints of the model: [UML Lab built-in constraints true, UML2 built-in constraints true]\nsaved\n"), probeResult);
		assertTrue(saved.contains("key=\"OCLConstraintConfiguration\" value=\"UML:"), saved);
		// the General tab's keywords field of two classes shows the keyword they share; a keyword added
		// there goes to both, and each keeps the keywords the other lacks
		assertTrue(probeResult.contains("keywords of Order: [billing, entity, audited], of Invoice: [archived, entity, audited]\nsaved\n"), probeResult);
		// the package field of two classes in different packages shows that they have none in common, and
		// Enter on it moves neither
		assertTrue(probeResult.contains("package field of Product and Order: <no package>, after Enter: shop::catalog shop\n"), probeResult);
		// the Association tab of an association whose ends have no names shows the ends' types and empty names
		// in its first fields
		assertTrue(probeResult.contains("association without end names: [Invoice, , Order, Order, , Invoice, "), probeResult);
	}
}
