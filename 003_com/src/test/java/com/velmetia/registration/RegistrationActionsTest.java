package com.velmetia.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velmetia.obf.account.UserAccount;
import com.velmetia.uml.messages.RunningCore;

/**
 * The registration dialog's requests, sent to a forum and feedback page on this machine: the user
 * name is asked for first, then the sign-up form and the feedback form are posted.
 */
class RegistrationActionsTest {

	private static HttpServer server;
	/** Each request the server received: method, path and the posted fields. */
	private static final List<String> requests = new ArrayList<>();
	private static final List<Map<String, String>> posted = new ArrayList<>();
	private static volatile String usernameAnswer;
	private static volatile int registerStatus;

	private static RunningCore core;

	@BeforeAll
	static void startServer() throws Exception {
		core = new RunningCore();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/forum/dashboard/user/usernameavailable/", exchange -> answer(exchange, 200, usernameAnswer));
		server.createContext("/forum/entry/register/", exchange -> answer(exchange, registerStatus, ""));
		server.createContext("/feedback/", exchange -> answer(exchange, 200, "thanks"));
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty(RegistrationActions.class.getName() + ".forumUrl", base + "/forum/");
		System.setProperty(RegistrationActions.class.getName() + ".feedbackUrl", base + "/feedback/");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop(0);
		core.close();
	}

	@BeforeEach
	void clear() {
		requests.clear();
		posted.clear();
		usernameAnswer = "true";
		registerStatus = 302;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (requests) {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			if (!form.isEmpty()) {
				Map<String, String> fields = new LinkedHashMap<>();
				for (String pair : form.split("&")) {
					String[] kv = pair.split("=", 2);
					fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length < 2 ? null : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
				posted.add(fields);
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static UserAccount account() {
		UserAccount account = new UserAccount();
		account.setFirstName("Ada");
		account.setLastName("Lovelace");
		account.setEmail("ada@example.org");
		account.setUserName("ada.l");
		account.setPassword("secret1");
		return account;
	}

	@Test
	void registersOnTheForumAndPostsTheFeedbackForm() throws Exception {
		UserAccount account = account();
		RegistrationActions.registerOnForum(account);
		RegistrationActions.sendFeedback(account);

		assertEquals(List.of("GET /forum/dashboard/user/usernameavailable/ada.l",
				"POST /forum/entry/register/umllabregistration", "POST /feedback/"), requests);
		Map<String, String> signUp = posted.get(0);
		assertEquals("ada@example.org", signUp.get("Email"));
		assertEquals("ada.l", signUp.get("Name"));
		assertEquals("secret1", signUp.get("Password"));
		Map<String, String> feedback = posted.get(1);
		assertEquals("Ada", feedback.get("tx_pilmailform_pi1[text][name]"));
		assertEquals("ada@example.org", feedback.get("tx_pilmailform_pi1[text][email]"));
	}

	@Test
	void aTakenUserNameSendsNothingAndSaysWhy() {
		usernameAnswer = "false";
		FeedbackException refusal = assertThrows(FeedbackException.class, () -> RegistrationActions.registerOnForum(account()));
		assertEquals("The user name ada.l is not available", refusal.getMessage());
		assertEquals(List.of("GET /forum/dashboard/user/usernameavailable/ada.l"), requests);
		assertTrue(posted.isEmpty());
	}

	@Test
	void aServerErrorIsReported() {
		registerStatus = 500;
		Exception failure = assertThrows(Exception.class, () -> RegistrationActions.registerOnForum(account()));
		assertTrue(failure.getMessage().contains("500"), failure.getMessage());
	}

	@Test
	void anAnswerThatIsNeitherYesNorNoIsAnError() {
		usernameAnswer = "maintenance";
		assertThrows(RegistrationActions.ForumResponseException.class, () -> RegistrationActions.isUsernameAvailable("ada.l"));
	}

	@Test
	void theAddressAndPasswordChecksRefuseBeforeAnythingIsSent() {
		assertFalse(RegistrationActions.isValidEmail(""));
		assertFalse(RegistrationActions.isValidEmail("ada@localhost"));
		assertTrue(RegistrationActions.isValidEmail("ada@example.org"));
		assertFalse(RegistrationActions.isValidPassword("abc"));
		assertTrue(requests.isEmpty());
	}
}
