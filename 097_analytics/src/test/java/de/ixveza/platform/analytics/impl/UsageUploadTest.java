package de.ixveza.platform.analytics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.velmetia.obf.umllab.UmlLabHeartbeatEvent;

import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.impl.http.SimpleUsageSender;

/**
 * Usage analytics: reported events wait in the cache and go to the usage service (here a server on
 * this machine) as one JSON batch; what could not be sent is kept in the encrypted cache file for
 * the next session.
 */
class UsageUploadTest {

	private static HttpServer server;
	private static final BlockingQueue<String> batches = new LinkedBlockingQueue<>();
	private static volatile int status;

	@TempDir
	static Path dir;

	/** The analytics the program sets up, with its cache file in a folder of this test. */
	private static DefaultPlatformAnalytics analytics(File cacheFile) {
		return new DefaultPlatformAnalytics() {
			@Override
			protected void initializeAcceptanceProviders(List<TnCAcceptanceProvider> acceptanceProviders) {
				// none is registered in the program
			}

			@Override
			public UsageDataSerializer getUsageDataSerializer() {
				return new UsageDataSerializer(cacheFile);
			}
		};
	}

	@BeforeAll
	static void startServer() throws IOException {
		System.setProperty("launcher.roamingDataDirectory", dir.resolve("launcher").toString());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rest/statistics/launcher/usage", exchange -> {
			batches.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.setProperty(SimpleUsageSender.REQUEST_URI_PROPERTY,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/rest/statistics/launcher/usage");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@BeforeEach
	void clear() {
		batches.clear();
		status = 200;
	}

	private static JsonArray nextBatch() throws InterruptedException {
		String batch = batches.poll(20, TimeUnit.SECONDS);
		assertNotNull(batch, "no batch arrived");
		assertTrue(batch.startsWith("application/json"), batch);
		return JsonParser.parseString(batch.substring(batch.indexOf('\n') + 1)).getAsJsonArray();
	}

	@Test
	void heartbeatsAreSentAsOneJsonBatch() throws Exception {
		DefaultPlatformAnalytics analytics = analytics(dir.resolve("batch.ser").toFile());
		analytics.reportUsage(new UmlLabHeartbeatEvent());
		analytics.reportUsage(new UmlLabHeartbeatEvent());
		analytics.sendNow(true);

		JsonArray batch = nextBatch();
		assertEquals(2, batch.size());
		JsonObject event = batch.get(0).getAsJsonObject();
		assertEquals("UMLLabHeartbeat", event.get("event").getAsString());
		assertEquals("UML Lab", event.get("version").getAsString());
		assertTrue(event.get("value").getAsString().startsWith("occuredAt="), event.toString());
		assertEquals(analytics.getUserIdProvider().localUserIdentifier(), event.get("identifier").getAsString());
		analytics.shutdown();
		assertNull(batches.poll(1, TimeUnit.SECONDS), "events were sent twice");
	}

	@Test
	void eventsTheServerRefusedAreKeptInTheCacheFileAndSentNextSession() throws Exception {
		File cacheFile = dir.resolve("kept.ser").toFile();
		status = 500;
		DefaultPlatformAnalytics first = analytics(cacheFile);
		first.reportUsage(new UmlLabHeartbeatEvent());
		first.shutdown();
		assertEquals(1, nextBatch().size());
		assertTrue(cacheFile.length() > 0, "the refused event was not saved");

		// the next session starts its periodic synchronization, which reads the cache file first
		status = 200;
		DefaultPlatformAnalytics next = analytics(cacheFile);
		next.start();
		JsonArray batch = nextBatch();
		assertEquals(1, batch.size());
		assertEquals("UMLLabHeartbeat", batch.get(0).getAsJsonObject().get("event").getAsString());
		next.shutdown();
		assertNull(batches.poll(1, TimeUnit.SECONDS), "the saved event was sent twice");
	}

	@Test
	void anEventThatTwoProvidersVetoIsHeldBackAndTheOthersAreSent() throws Exception {
		UmlLabHeartbeatEvent vetoed = new UmlLabHeartbeatEvent();
		DefaultPlatformAnalytics analytics = new DefaultPlatformAnalytics() {
			@Override
			protected void initializeAcceptanceProviders(List<TnCAcceptanceProvider> acceptanceProviders) {
				acceptanceProviders.add(event -> event != vetoed);
				acceptanceProviders.add(event -> event != vetoed);
			}

			@Override
			public UsageDataSerializer getUsageDataSerializer() {
				return new UsageDataSerializer(dir.resolve("veto.ser").toFile());
			}
		};
		analytics.reportUsage(vetoed);
		analytics.reportUsage(new UmlLabHeartbeatEvent());
		analytics.sendNow(true);

		assertEquals(1, nextBatch().size());
		analytics.shutdown();
	}

	@Test
	void withoutEnforcingNothingIsSentBeforeTheDelayHasPassed() throws Exception {
		DefaultPlatformAnalytics analytics = analytics(dir.resolve("delay.ser").toFile());
		analytics.reportUsage(new UmlLabHeartbeatEvent());
		analytics.sendNow(true);
		assertEquals(1, nextBatch().size());

		analytics.reportUsage(new UmlLabHeartbeatEvent());
		analytics.sendNow(false);
		assertNull(batches.poll(2, TimeUnit.SECONDS), "sent again within five minutes");
		analytics.shutdown();
		assertEquals(1, nextBatch().size(), "the waiting event goes out at shutdown");
	}

	@Test
	void aFailedSendMarksTheConstraintsOfflineAndAFullSendOnline() throws Exception {
		List<String> states = new ArrayList<>();
		UsageSynchronizationConstraints constraints = new UsageSynchronizationConstraints() {
			@Override
			public void markOffline() {
				states.add("offline");
			}

			@Override
			public void markOnline() {
				states.add("online");
			}
		};
		UsageEventCache cache = new UsageEventCache();
		cache.add(new UmlLabHeartbeatEvent());
		DefaultPlatformAnalytics analytics = analytics(dir.resolve("state.ser").toFile());
		status = 500;
		new SendUsageDataTask(analytics, cache, constraints, true).run();
		status = 200;
		new SendUsageDataTask(analytics, cache, constraints, true).run();
		assertEquals(2, batches.size());
		assertEquals(List.of("offline", "online"), states);
	}
}
