package com.velmetia.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.uml.messages.RunningCore;
import com.velmetia.uml.messages.UmlLabMessages;

/**
 * The address of a licence server entered as the licence source: the request for a licence is
 * posted to the server, whose refusal is passed on; an answer the server calls good is still read
 * as signed licence data, so no licence comes of it; a server that can't be reached is said to be.
 */
class LicenseServerTest {

	private static RunningCore core;
	private static HttpServer server;
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static volatile int status;
	private static volatile String answer;

	@BeforeAll
	static void start() throws Exception {
		// the licence settings are kept in the user's Java preferences: these are the test's own
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		core = new RunningCore();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop(0);
		core.close();
	}

	private static String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/licenses";
	}

	@Test
	void theServersRefusalIsPassedOn() {
		status = 403;
		answer = "NO_LICENSE_AVAILABLE All licences are in use.";
		LicenseManager manager = core.plugin().getSharedState();
		LicenseException refusal = assertThrows(LicenseException.class, () -> manager.setLicenseSource(address()));
		assertEquals("All licences are in use.", refusal.getMessage());
		assertTrue(requests.contains("POST /licenses/requestlicense/new"), requests::toString);
		assertNull(manager.getLicense());
	}

	@Test
	void aGoodAnswerIsNoLicenceWithoutSignedData() {
		status = 200;
		answer = "licence";
		LicenseManager manager = core.plugin().getSharedState();
		assertThrows(LicenseException.class, () -> manager.setLicenseSource(address()));
		assertNull(manager.getLicense());
	}

	@Test
	void aServerThatCannotBeReachedIsSaidToBe() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		LicenseManager manager = core.plugin().getSharedState();
		LicenseException refusal = assertThrows(LicenseException.class,
				() -> manager.setLicenseSource("http://127.0.0.1:" + port + "/"));
		assertEquals(UmlLabMessages.Licensing_ErrorFloatingServerUnavailable, refusal.getMessage());
	}
}
