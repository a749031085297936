package com.velmetia.obf.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.obf.wizard.probe.ClassDiagramWizardProbe;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.velmetia.umllab.intro.ProbeBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program (under Xvfb when no display is set) on a workspace with the project
 * "shop" and its model shop.uml; a probe installed from the OSGi console picks the class diagram
 * wizard from File > New for the model file and finishes it. The web addresses the program reads
 * at its start point at a server of the test.
 */
public class ClassDiagramFileWizardIT {

	@TempDir
	Path tmp;

	@Test
	void theClassDiagramWizardOfFileNewWritesADiagramFileOfTheModel() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = project(workspace, "shop");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Product\"/>", "</uml:Model>", ""));
		String probeResult = runProbe(tmp, workspace, ClassDiagramWizardProbe.class, "com.velmetia.obf.wizard.probe");
		assertTrue(probeResult.contains("new wizard: Class Diagram in UML Lab"), probeResult);
		assertTrue(probeResult.contains("can finish: true, page: specifyClassdiagramFile"), probeResult);
		assertTrue(probeResult.contains("finished: true"), probeResult);
		assertTrue(probeResult.contains("file: shop.umlcd"), probeResult);
		// the diagram file holds a class diagram whose model element is the model of shop.uml
		String diagram = Files.readString(shop.resolve("shop.umlcd"));
		assertTrue(diagram.contains("shop.uml#m"), diagram);
		assertTrue(diagram.contains("classifier"), diagram);
	}

	public static Path project(Path workspace, String name) throws Exception {
		Path project = Files.createDirectories(workspace.resolve(name));
		Files.writeString(project.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>" + name
				+ "</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		return project;
	}

	/**
	 * Starts the program on the workspace, installs the probe once the welcome page was shown, and
	 * returns what the probe wrote; the program then closes.
	 */
	public static String runProbe(Path tmp, Path workspace, Class<?> probeActivator, String probeName) throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Path probe = ProbeBundle.build(tmp, probeActivator, probeName);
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
			console.write(("install reference:file:" + probe + "/\nequinox:start " + probeName + "\n").getBytes(StandardCharsets.UTF_8));
			console.flush();
			Path result = workspace.resolve("probe.txt");
			for (int i = 0; i < 240 && !read(result).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			probeResult = read(result);
			console.write("close\ny\n".getBytes(StandardCharsets.UTF_8));
			console.flush();
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), () -> "the program did not close; the probe wrote:\n" + probeResult);
		} finally {
			ProbeBundle.end(process);
			server.stop(0);
		}
		assertEquals(0, process.exitValue(), read(output));
		// on a loaded machine the workbench shows its progress dialog while an operation of the probe waits for a job; no step of the probe
		return probeResult.replace("dialog: ProgressMonitorJobsDialog\n", "");
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
