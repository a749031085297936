package com.velmetia.obf.updatecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.uml.messages.RunningCore;

/**
 * The update check against a change log on this machine: a release newer than the installed
 * version is handed to the update notification front end (the popup in the program); no newer
 * release, or a change log that can't be read, notifies nothing.
 */
class UpdateCheckTest {

	/** Stands for the popup the program registers as the update notification front end. */
	public static class Notifications implements UpdateChecker.UpdateListener {
		static final List<String> received = new CopyOnWriteArrayList<>();

		@Override
		public void onNewerVersion(Version latestVersion, Version currentVersion) {
			received.add(latestVersion + " over " + currentVersion);
		}
	}

	private static RunningCore core;
	private static HttpServer server;
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static volatile int status;
	private static volatile String changeLog;

	@BeforeAll
	static void start() throws Exception {
		RegistryProviderFactory.releaseDefault();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, null, null);
		try (InputStream xml = Files.newInputStream(Paths.get("043_velmetia/plugin/plugin.xml"))) {
			assertTrue(registry.addContribution(xml, ContributorFactorySimple.createContributor("com.velmetia.umllab"), false,
					"com.velmetia.umllab", null, null));
		}
		String frontend = "<plugin><extension point=\"com.velmetia.umllab.updateNotificationFrontend\"><frontend class=\""
				+ Notifications.class.getName() + "\"/></extension></plugin>";
		assertTrue(registry.addContribution(new ByteArrayInputStream(frontend.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("com.velmetia.umllab.ui"), false, "com.velmetia.umllab.ui", null, null));
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		core = new RunningCore();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/uml-lab/changelog.xml", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = changeLog.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(UpdateSiteChangeLog.CHANGE_LOG_URL_PROPERTY,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/uml-lab/changelog.xml");
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty(UpdateSiteChangeLog.CHANGE_LOG_URL_PROPERTY);
		server.stop(0);
		core.close();
		RegistryProviderFactory.releaseDefault();
	}

	@BeforeEach
	void clear() {
		requests.clear();
		Notifications.received.clear();
		status = 200;
	}

	private static String releases(String... versions) {
		StringBuilder xml = new StringBuilder("<changelog>");
		for (String version : versions) {
			xml.append("<release version=\"").append(version).append("\"><change>Changes</change></release>");
		}
		return xml.append("</changelog>").toString();
	}

	@Test
	void aNewerReleaseInTheChangeLogIsNotified() {
		changeLog = releases("v9.1.0", "9.0.0");
		new UpdateChecker().checkForUpdates();

		assertEquals(1, requests.size());
		// no feature of the program is installed here, so the installed version is the empty one
		assertEquals(List.of("9.1.0 over 0.0.0"), Notifications.received);
	}

	@Test
	void noNewerReleaseNotifiesNothing() {
		changeLog = releases("0.0.0");
		new UpdateChecker().checkForUpdates();

		assertEquals(1, requests.size());
		assertTrue(Notifications.received.isEmpty());
	}

	@Test
	void aChangeLogTheServerCannotServeNotifiesNothing() {
		status = 500;
		changeLog = "<html>Internal error</html>";
		new UpdateChecker().checkForUpdates();

		assertEquals(1, requests.size());
		assertTrue(Notifications.received.isEmpty());
	}

	@Test
	void theCoreChecksOnceAndTheWeekIsCountedOnce() {
		changeLog = releases("9.0.0");
		core.plugin().initModels();
		core.plugin().initModels();
		assertEquals(1, requests.size(), "the core checked twice");

		assertTrue(UpdateChecker.isFirstCheckInWeek("com.velmetia.umllab.test.LastWeek"));
		assertFalse(UpdateChecker.isFirstCheckInWeek("com.velmetia.umllab.test.LastWeek"));
	}
}
