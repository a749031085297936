package com.velmetia.bugreport2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.bugreport.ReportingPlugin;
import com.velmetia.feedback.Attachment;
import com.velmetia.feedback.LogEntryStatus;
import com.velmetia.feedback.StatusFormatter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.internal.trac.core.TracCorePlugin;
import org.eclipse.mylyn.internal.trac.core.TracRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.internal.views.log.LogEntry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reports go to a Trac repository through its XML-RPC interface; here a stand-in server on this
 * machine answers like one.
 */
class ReportIssueJobTest {

	private static final Pattern METHOD = Pattern.compile("<methodName>(.*?)</methodName>");

	private final List<String> calls = new ArrayList<String>();

	private HttpServer server;

	private volatile boolean updateRefused;

	@BeforeEach
	void startTrac() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/trac/login/xmlrpc", exchange -> {
			String call;
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				call = body.toString("UTF-8");
			}
			calls.add(call);
			Matcher method = METHOD.matcher(call);
			method.find();
			if (updateRefused && "ticket.update".equals(method.group(1))) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			String value;
			switch (method.group(1)) {
			case "ticket.component.getAll":
				value = "<array><data><value><string>Diagrams</string></value><value><string>Code generation</string></value></data></array>";
				break;
			case "ticket.type.getAll":
				value = "<array><data><value><string>defect</string></value><value><string>enhancement</string></value></data></array>";
				break;
			case "ticket.create":
				value = "<int>42</int>";
				break;
			case "ticket.get":
				value = "<array><data><value><int>42</int></value><value><int>0</int></value><value><int>0</int></value>"
						+ "<value><struct><member><name>summary</name><value><string>Diagram is not saved</string></value></member></struct></value></data></array>";
				break;
			default:
				value = "<int>0</int>";
			}
			byte[] answer = ("<?xml version=\"1.0\"?><methodResponse><params><param><value>" + value
					+ "</value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.setProperty("umllab.trac.repository", "http://127.0.0.1:" + server.getAddress().getPort() + "/trac");
		System.setProperty("umllab.trac.user", "tester");
	}

	@AfterEach
	void stopTrac() {
		System.clearProperty("umllab.trac.repository");
		System.clearProperty("umllab.trac.user");
		server.stop(0);
	}

	@Test
	void reportOfLogEntryBecomesTicket() {
		LogEntry entry = new LogEntry(new Status(IStatus.ERROR, "com.velmetia.umllab", "Could not save the diagram",
				new IllegalStateException("diagram lost")));
		ReportData report = new ReportData();
		report.setSummary("Diagram is not saved");
		report.setDescription(new StatusFormatter().formatDetails(new LogEntryStatus(entry)));
		report.setComponent("Diagrams");
		report.setType("defect");
		report.setCc("user@example.org");
		report.setAttachments(Collections.<Attachment> emptyList());

		IStatus result = new ReportIssueJob(report, new TracBugReporter()).run(new NullProgressMonitor());

		assertTrue(result.isOK(), result.toString());
		String create = calls.get(calls.size() - 1);
		assertTrue(create.contains("<methodName>ticket.create</methodName>"), create);
		assertTrue(create.contains("<string>Diagram is not saved</string>"), create);
		assertTrue(create.contains("java.lang.IllegalStateException: diagram lost"), create);
		assertTrue(create.contains("<name>component</name><value><string>Diagrams</string>"), create);
		assertTrue(create.contains("<name>cc</name><value><string>user@example.org</string>"), create);
	}

	@Test
	void commentOnADuplicateThatTheServerRefusesEndsInAnError() throws Exception {
		TracBugReporter reporter = new TracBugReporter();
		TaskData duplicate = ((TracRepositoryConnector) TasksUi.getRepositoryManager().getRepositoryConnector(
				TracCorePlugin.CONNECTOR_KIND)).getTaskDataHandler().getTaskData(reporter.getRepository(), "42",
						new NullProgressMonitor());
		ReportData report = new ReportData();
		report.setSummary("Diagram is not saved again");
		updateRefused = true;
		// the plug-in, outside the running program
		Field instance = ReportingPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new ReportingPlugin());
		try {
			IStatus result = new ReportIssueJob2(report, duplicate, reporter).run(new NullProgressMonitor());

			assertEquals(IStatus.ERROR, result.getSeverity(), result.toString());
		} finally {
			instance.set(null, null);
		}
	}

	@Test
	void repositoryAliasNamesInternalTracOnce() {
		System.setProperty("umllab.trac.repository", "_intern");
		TracBugReporter reporter = new TracBugReporter();

		TaskRepository repository = reporter.getRepository();

		assertEquals(TracBugReporter.INTERN_REPOSITORY_URL, repository.getRepositoryUrl());
		assertEquals("tester", repository.getUserName());
		assertSame(repository, new TracBugReporter().getRepository());
	}
}
