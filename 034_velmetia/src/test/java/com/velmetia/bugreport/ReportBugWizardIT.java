package com.velmetia.bugreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.bugreport.probe.ReportProbe;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.velmetia.umllab.intro.ProbeBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program (under Xvfb when no display is set) with the setting that points the
 * error reports at a server of this test (127.0.0.1), installs ReportProbe from the OSGi console,
 * which reports an error through the report wizard and then a bug through Help > Report Bug...,
 * finished on its first page, and checks what the server received; then Help > Feedback..., which
 * hands the feedback form's address to the system's browser (a stand-in of the test).
 */
class ReportBugWizardIT {

	@TempDir
	Path tmp;

	@Test
	void wizardSendsTheReportToTheErrorEndpointTheSettingNames() throws Exception {
		List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rest/log/umllab/error", exchange -> {
			Map<String, String> received = new ConcurrentHashMap<String, String>();
			reports.add(received);
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				received.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
		Path out = tmp.resolve("probe.txt");
		Path output = tmp.resolve("console.txt");
		String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/log/umllab/error";
		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null)
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dreport.probe.out=" + out,
				"-Dcom.velmetia.bugreport.SubmitReportJob.REPORT_URL=" + endpoint, "-Dcom.velmetia.bugreport.ui.SendReportJob.ENDPOINT_URL=" + endpoint, "-jar",
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration", configuration.toString(),
				"-data", tmp.resolve("workspace").toString(), "-consoleLog", "-console"));
		// the system's browser, which the desktop opens web addresses in, writes the address it is given
		Path opened = tmp.resolve("opened.txt"), applications = Files.createDirectories(tmp.resolve("data/applications"));
		Files.writeString(applications.resolve("probe-browser.desktop"), "[Desktop Entry]\nType=Application\nName=Browser\n"
				+ "Exec=sh -c 'echo \"$1\" > " + opened + "' sh %u\nMimeType=x-scheme-handler/https;\n");
		Files.writeString(Files.createDirectories(tmp.resolve("config")).resolve("mimeapps.list"),
				"[Default Applications]\nx-scheme-handler/https=probe-browser.desktop\n");
		ProcessBuilder program = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile());
		program.environment().put("XDG_DATA_HOME", tmp.resolve("data").toString());
		program.environment().put("XDG_CONFIG_HOME", tmp.resolve("config").toString());
		Process process = program.start();
		String result;
		try (OutputStream console = process.getOutputStream()) {
			// the workbench is up once the welcome page's startup has recorded its version
			Path shown = configuration.resolve(".settings/com.velmetia.umllab.intro.prefs");
			for (int i = 0; i < 240 && !read(shown).contains("lastShownVersion"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			Thread.sleep(5000);
			console.write(("install reference:file:" + probeBundle() + "/\nequinox:start com.velmetia.bugreport.probe\n")
					.getBytes(StandardCharsets.UTF_8));
			console.flush();
			for (int i = 0; i < 240 && !(read(out).contains("done") && reports.size() == 2 && reports.get(1).containsKey("copyToUserEmail")
					&& !read(opened).isEmpty()); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			result = read(out);
		} finally {
			ProbeBundle.end(process);
			server.stop(0);
		}
		assertTrue(result.equals("finished\nclosed\nfinished\nclosed\ndone\n"), result + "\n" + read(output));
		Map<String, String> received = reports.get(0);
		assertTrue(received.get("message").contains("Diagram is not saved")
				&& received.get("message").contains("Saving the class diagram fails."), received.toString());
		assertEquals("user@example.org", received.get("copyToUserEmail"));
		assertEquals("UML Lab Error Report", received.get("subject"));
		// Help > Report Bug..., finished on its first page, sends what was typed there
		assertTrue(reports.get(1).get("message").contains("Model is not loaded")
				&& reports.get(1).get("message").contains("Loading fails."), reports.toString());
		assertEquals("help@example.org", reports.get(1).get("copyToUserEmail"));
		// Help > Feedback... opens the feedback form in the system's browser
		assertTrue(read(opened).startsWith("https://www.modeling-tool.example/en/uml-lab/feedback/"), read(opened));
	}

	/** The probe as a bundle of its own, from the compiled test classes. */
	private Path probeBundle() throws Exception {
		return ProbeBundle.build(tmp, ReportProbe.class, "com.velmetia.bugreport.probe");
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
