/*
 * Static helpers behind the registration dialog check e-mail and password input, post the feedback
 * form, ask the forum whether a user name is free, post the forum sign-up, and keep credentials in
 * Eclipse secure storage. Every server address comes from a system property with a built-in
 * default, read once when the class loads. Each request opens its own FallbackHttpClient and must
 * get back one exact status code, else it throws. submitRegistration posts only after the
 * availability query answers true.
 */
package com.velmetia.registration;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

import com.velmetia.licensing.FallbackHttpClient;
import com.velmetia.obf.account.UserAccount;
import com.velmetia.obf.account.UserAccount.Gender;
import com.velmetia.obf.account.UserAccount.Title;

/**
 * This is a class of static methods for registration related HTTP requests:
 * sending the feedback form and registering on the forum. These requests
 * happen after the form is filled.
 */
public class RegistrationActions {

	public static class RequestException extends IOException {
		private static final long serialVersionUID = -479221725470347955L;

		public RequestException(String msg) {
			super(msg);
		}
	}

	public static class ForumResponseException extends IOException {

		private static final long serialVersionUID = 2499783279220170235L;

		public ForumResponseException(String msg) {
			super(msg);
		}

		/**
		 * Uses the cause's message, falling back to its toString when that message is null, and a
		 * null message for a null cause; initCause works because super(String) left the cause
		 * unset.
		 */
		public ForumResponseException(Throwable cause) {
			super(cause == null ? null : cause.getMessage() == null ? cause
					.toString() : cause.getMessage());
			initCause(cause);
		}

		public ForumResponseException(String msg, Throwable cause) {
			super(msg);
			initCause(cause);
		}

	}

	protected static final Pattern emailPattern = Pattern
			.compile("([^\\s@]+)@([^\\s@]+\\.[^\\s@]+)");
	protected static final String feedbackUrl = address("feedbackUrl", "https://www.product.example/de/product/feedback/");
	protected static final String tracRegisterUrl = address("tracRegisterUrl", "https://tracker.vendor.example/register");
	protected static final String forumUrl = address("forumUrl", "https://forum.vendor.example/");
	/**
	 * Built by plain concatenation at class load, so an overriding forumUrl property needs its
	 * trailing slash and moves both forum paths with it.
	 */
	protected static final String forumRegisterUrl = forumUrl
			+"entry/register/umllabregistration?securehash=YOUR_SECURE_HASH";
	protected static final String usernameAvailableUrl = forumUrl+"dashboard/user/usernameavailable/";

	/**
	 * The address a field names: the system property named after the field (this class's name, a
	 * dot and the field's name) where one is set, else the given address.
	 */
	static String address(String field, String defaultAddress) {
		return System.getProperty(RegistrationActions.class.getName() + "." + field, defaultAddress);
	}

	public static boolean isValidEmail(String email) {
		if (email == null || email.length() == 0) {
			return false;
		}
		Matcher m = emailPattern.matcher(email);
		// The regex alone is not enough: the address must also parse as a mailto URI, so x%@y.z
		// matches the pattern but is rejected here for its bad percent escape.
		if (m.matches()) {
			try {
				URI.create("mailto:" + email);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean isValidPassword(String password) {
		// Only the length counts: abcd passes, abc and null fail.
		if (password == null || password.length() < 4) {
			return false;
		} else {
			return true;
		}

	}

	protected static HttpResponse postForm(String url, NameValuePair[] nvps,
			int expectedStatusCode) throws Exception {

		// The client is closed when this method returns, after the status check; its boolean flag
		// is true only for URLs starting with https.
		try (FallbackHttpClient httpClient = new FallbackHttpClient(
				new URL(url),
				url != null && url.startsWith("https") ? true : false);) {
			// Prepare HTTP post
			HttpPost httpPost = new HttpPost(url);
			// Request parameters and other properties.
			httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(nvps)));

			// Execute and get the response.
			HttpResponse response = httpClient.execute(httpPost);
			checkStatusCode(expectedStatusCode, response.getStatusLine()
					.getStatusCode());
			return response;
		}
	}

	/**
	 * The caller owns the client and closes it; the status must equal expectedStatusCode.
	 */
	protected static HttpResponse sendGet(String remoteUrl,
			FallbackHttpClient httpClient, int expectedStatusCode) throws Exception {
		// Do a http get request
		HttpGet method = new HttpGet(remoteUrl);
		HttpResponse response = httpClient.execute(method);
		checkStatusCode(expectedStatusCode, response.getStatusLine()
				.getStatusCode());
		return response;
	}

	protected static void checkStatusCode(int expectedStatusCode,
			int statusCode) throws Exception {
		// Exact match only: an expected 302 with a received 200 throws a plain Exception whose
		// message is the pattern formatted with 200.
		if (expectedStatusCode != statusCode)
			throw new Exception(
					MessageFormat
							.format(RegistrationMessages.RegistrationActions_Received_unexpected_HTTP_return_code_0,
									statusCode));
	}

	public static void sendFeedback(UserAccount registrationData)
			throws Exception {

		// Build form values
		Title salutation = registrationData.getTitle();
		// A null title sends an empty gender value; the other account fields go as returned, the
		// feedback text, submit value and field names are constants, and the newsletter value is
		// yes or no from isSubscribed.
		NameValuePair[] feedbackNvps = {
				new BasicNameValuePair("tx_pilmailform_pi1[select][gender]",
						salutation == null ? "" : salutation.code),
				new BasicNameValuePair("tx_pilmailform_pi1[text][name]",
						registrationData.getFirstName()),
				new BasicNameValuePair("tx_pilmailform_pi1[text][surname]",
						registrationData.getLastName()),
				new BasicNameValuePair(
						"tx_pilmailform_pi1[text][organisation]",
						registrationData.getCompany()),
				new BasicNameValuePair("tx_pilmailform_pi1[text][email]",
						registrationData.getEmail()),
				new BasicNameValuePair(
						"tx_pilmailform_pi1[textarea][feedback_text]",
						"Daten vom Registrierungsdialog."),
				new BasicNameValuePair("tx_pilmailform_pi1[text][tel]",
						registrationData.getPhone()),
				new BasicNameValuePair("tx_pilmailform_pi1[checkbox][newsletter]",
						registrationData.isSubscribed() ? "yes" : "no"),
				new BasicNameValuePair("tx_pilmailform_pi1[submit]", "Senden") };

		// Send Feedback data
		postForm(feedbackUrl, feedbackNvps,
				200);
	}

	public static void registerOnForum(UserAccount registrationData)
			throws Exception {
		submitRegistration(registrationData, forumRegisterUrl, usernameAvailableUrl);
	}

	public static void submitRegistration(UserAccount registrationData, String postPath,
			String usernameAvailablePath) throws Exception {
		// Availability is checked before posting: false, which includes a path that cannot form a
		// query URI, raises the unavailable-name FeedbackException and nothing is posted, while a
		// ForumResponseException passes straight up.
		if (!queryUsernameAvailable(registrationData.getUserName(), usernameAvailablePath)) {
			throwUsernameUnavailable(registrationData.getUserName());
		}
		Gender gender = registrationData.getGender() == null ? Gender.NOT_SPECIFIED
				: registrationData.getGender();
		// A missing gender is sent as NOT_SPECIFIED's code, and the password fills both Password
		// and PasswordMatch.
		NameValuePair[] registerNvps = {
				new BasicNameValuePair("Email", registrationData.getEmail()),
				new BasicNameValuePair("Name", registrationData.getUserName()),
				new BasicNameValuePair("Password", registrationData
						.getPassword()),
				new BasicNameValuePair("PasswordMatch", registrationData
						.getPassword()),
				new BasicNameValuePair("Gender", gender.code),
				new BasicNameValuePair("TermsOfService", "1"),
				new BasicNameValuePair("Sign_Up", "Anmelden"),
				new BasicNameValuePair("RememberMe", "0") };

		// Only a 302 status counts as success; any other code throws from checkStatusCode.
		postForm(postPath, registerNvps,
				302);
	}

	private static void throwUsernameUnavailable(String userName)
			throws FeedbackException {
		throw new FeedbackException(
				MessageFormat
						.format(RegistrationMessages.RegistrationActions_Username_0_is_not_Available,
								userName));
	}

	public static boolean isUsernameAvailable(String userName) throws ForumResponseException {
		return queryUsernameAvailable(userName, usernameAvailableUrl);
	}

	public static boolean queryUsernameAvailable(String userName, String urlPath) throws ForumResponseException {
		String usernameAvailableQuery = null;
		try {
			// The user name becomes a relative path URI, illegal characters quoted, resolved
			// against urlPath: usernameavailable/ plus bob gives usernameavailable/bob, while a
			// base without the trailing slash would lose its last segment.
			usernameAvailableQuery = new URI(urlPath)
					.resolve(new URI(null, null, userName, null)).toString();
		} catch (Exception e) {
			// A failure to build the query reports the name as unavailable instead of throwing.
			return false;
		}
		try (FallbackHttpClient httpClient = new FallbackHttpClient(new URL(
				usernameAvailableQuery),
				usernameAvailableQuery != null
						&& usernameAvailableQuery.startsWith("https") ? true
						: false);) {
			HttpResponse response = sendGet(
					usernameAvailableQuery, httpClient, HttpStatus.SC_OK);
			String responseString = EntityUtils.toString(response.getEntity());
			if (responseString != null) {
				// Checked case-insensitively and true first, so a body containing both words
				// counts as available; a body with neither, or a null body, falls through to the
				// exception.
				if (responseString.toLowerCase().contains("true")) {
					return true;
				} else if (responseString.toLowerCase().contains("false")) {
					return false;
				}
			}
			throw new ForumResponseException("Unexpected answer from forum.vendor.example: "
					+ response.getStatusLine().getStatusCode() + " "
					+ response.getStatusLine().getReasonPhrase() + "\n"
					+ responseString);
		} catch (ForumResponseException e) {
			throw e;
		} catch (Exception e1) {
			throw new ForumResponseException(e1);
		}
	}

	public static void storeCredentials(String userName, String password) {
		ISecurePreferences root = SecurePreferencesFactory.getDefault();

		ISecurePreferences node = root
				.node("com.velmetia.umllab.mylyntracbackend"); //$NON-NLS-1$
		try {
			// The user name is stored unencrypted and the password encrypted; a StorageException
			// is only printed, so callers cannot tell the store failed.
			node.put("username", userName, false); //$NON-NLS-1$
			node.put("password", password, true); //$NON-NLS-1$
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

}
