package com.velmetia.obf.licensing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.obf.licensing.probe.LicenseKeyProbe;
import com.velmetia.umllab.intro.ProbeBundle;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program (under Xvfb when no display is set), installs LicenseKeyProbe from the
 * OSGi console, which opens the no-licence dialog from the Model Explorer's licence notice and
 * enters a key that is no Base64, a licence key and then the address of a licence server, a server
 * of this test on 127.0.0.1 that refuses every licence, on the licence key page that the dialog
 * opens, and then starts a trial on the licence type page. The page tells the refusal each time,
 * the server received the request for a licence, and the trial is refused. Behind that refusal the
 * trial panel's registration dialog opens, and its form goes to the test's server.
 */
class LicenseKeyIT {

	@TempDir
	Path tmp;

	@Test
	void enteredKeysAndTheTrialAreRefused() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = exchange.getRequestURI().getPath();
			// the registration form's addresses: the user name is free, the forum and feedback forms taken
			boolean registration = path.startsWith("/forum/") || path.startsWith("/feedback/");
			byte[] body = (registration ? "true" : "NO_LICENSE_AVAILABLE This server has no licence for you.").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(!registration ? 403 : path.contains("/register/") ? 302 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
		Path out = tmp.resolve("probe.txt");
		Path output = tmp.resolve("console.txt");
		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null)
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dlicense.probe.out=" + out, "-Dlicense.probe.server=http://127.0.0.1:" + server.getAddress().getPort() + "/",
				"-Dcom.velmetia.registration.RegistrationActions.forumUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/forum/",
				"-Dcom.velmetia.registration.RegistrationActions.feedbackUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/feedback/",
				// the licence settings are kept in the user's Java preferences: these are the test's own
				"-Djava.util.prefs.userRoot=" + tmp.resolve("prefs"), "-jar",
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration", configuration.toString(),
				"-data", tmp.resolve("workspace").toString(), "-consoleLog", "-console"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		String result;
		try (OutputStream console = process.getOutputStream()) {
			// the workbench is up once the welcome page's startup has recorded its version
			Path shown = configuration.resolve(".settings/com.velmetia.umllab.intro.prefs");
			for (int i = 0; i < 240 && !read(shown).contains("lastShownVersion"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			Thread.sleep(5000);
			console.write(("install reference:file:" + ProbeBundle.build(tmp, LicenseKeyProbe.class, "com.velmetia.licensing.probe")
					+ "/\nequinox:start com.velmetia.licensing.probe\n").getBytes(StandardCharsets.UTF_8));
			console.flush();
			for (int i = 0; i < 240 && !read(out).contains("done"); i++) {
				assertTrue(process.isAlive(), () -> "the program ended early:\n" + read(output));
				Thread.sleep(500);
			}
			result = read(out);
		} finally {
			// the program, and Xvfb, run under xvfb-run: they end with it
			ProbeBundle.end(process);
			server.stop(0);
		}
		assertTrue(result.startsWith("licence dialog\nlicence notice: Please provide a valid license key to enable your UML Lab features. [Configure License]\nlicence dialog\nno base64: No valid license could be activated.\nkey: No valid license could be activated.\n"
				+ "server: No valid license could be activated.\nlicence dialog closed: true\n"), result + "\n" + read(output));
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /requestlicense/new ")), requests::toString);
		// the licence type page tells that no licence is active, with the shop's link
		assertTrue(result.contains("\nlicence type: No valid license is activated. <a href=\"http://"), result);
		assertTrue(result.matches("(?s).*\\ntrial: [^\\n]+\\nregistration dialog: Registration\\nregistration: Successfully Registered\\n"
				+ "registration dialog closed: true\\nlicensed: false\\ndone\\n") && !result.contains("trial: licensed") && !result.contains("trial: null"), result);
		// the registration form went to the forum and the feedback form
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /forum/entry/register/") && r.contains("Email=ada%40example.org&Name=ada.lovelace"))
				&& requests.stream().anyMatch(r -> r.startsWith("POST /feedback/")), requests::toString);
	}

	private static String read(Path file) {
		return ProbeBundle.read(file);
	}
}
