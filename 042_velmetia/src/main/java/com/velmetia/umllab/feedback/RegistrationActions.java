/*
 * Validates registration input and sends it over HTTP: form data goes out as URL-encoded POSTs
 * through postForm, username lookups as GETs through queryUsernameAvailable, and checkStatusCode
 * throws unless the status equals the one status the caller names. The target addresses come from
 * system properties, with built-in defaults. registerOnForum checks the username first and posts
 * only when the name is free. storeCredentials keeps a name and password in Eclipse secure storage
 * and does not use the HTTP path.
 */
package com.velmetia.umllab.feedback;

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

public class RegistrationActions {

    public static class RegistrationMessageException extends IOException {
		private static final long serialVersionUID = -479221725470347955L;

		public RegistrationMessageException(String message) {
            super(message);
        }
    }
	
	/**
	 * Thrown by the username lookup. The cause-only constructor takes the cause's message, or its
	 * toString when that message is null, so wrapping an exception that has no message still gives
	 * readable text.
	 */
	public static class RegistrationIOException extends IOException {

		private static final long serialVersionUID = 2499783279220170235L;

		public RegistrationIOException(String message) {
			super(message);
		}

		public RegistrationIOException(Throwable cause) {
			super(cause == null ? null : (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
			initCause(cause);
		}

		public RegistrationIOException(String message, Throwable cause) {
			super(message);
			initCause(cause);
		}

	}
	
    protected static final Pattern EMAIL_PATTERN = Pattern.compile("([^\\s@]+)@([^\\s@]+\\.[^\\s@]+)");

    /**
     * Each address is read once, when the class initializes, so setting a system property
     * afterwards does not change these constants.
     */
    protected static final String FEEDBACK_URL = address("FEEDBACK_URL", "https://www.modeling-tool.example/de/uml-lab/feedback/");
    protected static final String TRAC_REGISTER_URL = address("TRAC_REGISTER_URL", "https://tracker.vendor.example/register");
    protected static final String FORUM_URL = address("FORUM_URL", "https://forum.vendor.example/");
    protected static final String FORUM_REGISTER_URL = address("FORUM_REGISTER_URL", "https://forum.vendor.example/entry/register/umllabregistration?securehash=YOUR_SECURE_HASH");
	protected static final String USERNAME_AVAILABLE_URL = address("USERNAME_AVAILABLE_URL", "https://forum.vendor.example/dashboard/user/usernameavailable/");

	/**
	 * The address a constant names: the system property named after the constant (this class's
	 * name, a dot and the constant's name) where one is set, else the given address.
	 */
	static String address(String constant, String defaultAddress) {
		return System.getProperty(RegistrationActions.class.getName() + "." + constant, defaultAddress);
	}

	/**
	 * Rejects null and empty input before the pattern is tried, and a pattern match must also form
	 * a valid mailto URI.
	 */
	public static boolean isValidEmail(final String proposedMailAddress) {
        if (proposedMailAddress == null || proposedMailAddress.length() == 0) {
            return false;
        }
        final Matcher matcher = EMAIL_PATTERN.matcher(proposedMailAddress);
        if (!matcher.matches()) {
            return false;
        }
        try {
            URI.create("mailto:" + proposedMailAddress);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * At least four characters are required: abcd passes, while abc and null fail.
     */
    public static boolean isValidPassword(final String proposedPassword) {
        return proposedPassword != null && proposedPassword.length() >= 4;
    }
    
    /**
     * Returns the response only when its status equals errorCode, which is therefore the one
     * accepted status; any other status, a malformed url or a send failure ends in an exception.
     */
    protected static HttpResponse postForm(final String url, final NameValuePair[] data, final int errorCode) throws Exception {
        // The second argument is true only for addresses that start with lower-case https, and the
        // client is closed when the method returns.
        try (final FallbackHttpClient fetcher = new FallbackHttpClient(new URL(url), url != null && url.startsWith("https"))) {
            final HttpPost feedbackMethod = new HttpPost(url);
            feedbackMethod.setEntity(new UrlEncodedFormEntity(Arrays.asList(data)));
            final HttpResponse feedbackResult = fetcher.execute(feedbackMethod);
            checkStatusCode(errorCode, feedbackResult.getStatusLine().getStatusCode());
            return feedbackResult;
        }
    }
    
    /**
     * Leaves the client open so that the caller, which owns it, can read the body before closing
     * it.
     */
    protected static HttpResponse executeGet(final String url, final FallbackHttpClient fetcher, final int errorCode) throws Exception {
        final HttpResponse feedbackResult = fetcher.execute(new HttpGet(url));
        checkStatusCode(errorCode, feedbackResult.getStatusLine().getStatusCode());
        return feedbackResult;
    }

    /**
     * Uses exact equality, so even another success code fails when the caller expects 200.
     */
    protected static void checkStatusCode(final int errorCode, final int statusCode) throws Exception {
        if (errorCode != statusCode) {
            throw new Exception(MessageFormat.format(RegistrationMessages.RegistrationActions_Received_unexpected_HTTP_return_code_0, statusCode));
        }
    }
    
    public static void sendFeedback(final UserAccount userData) throws Exception {
        final UserAccount.Title gender = userData.getTitle();
        // A missing title is sent as an empty string, and the other account fields are passed on
        // unchanged.
        postForm(FEEDBACK_URL, new NameValuePair[] {
            new BasicNameValuePair("tx_pilmailform_pi1[select][gender]", gender == null ? "" : gender.code),
            new BasicNameValuePair("tx_pilmailform_pi1[text][name]", userData.getFirstName()),
            new BasicNameValuePair("tx_pilmailform_pi1[text][surname]", userData.getLastName()),
            new BasicNameValuePair("tx_pilmailform_pi1[text][organisation]", userData.getCompany()),
            new BasicNameValuePair("tx_pilmailform_pi1[text][email]", userData.getEmail()),
            new BasicNameValuePair("tx_pilmailform_pi1[textarea][feedback_text]", "Daten vom Registrierungsdialog."),
            new BasicNameValuePair("tx_pilmailform_pi1[text][tel]", userData.getPhone()),
            new BasicNameValuePair("tx_pilmailform_pi1[checkbox][newsletter]", userData.isSubscribed() ? "yes" : "no"),
            new BasicNameValuePair("tx_pilmailform_pi1[submit]", "Senden"),
        }, HttpStatus.SC_OK);
    }

    public static void register(final UserAccount userData) throws Exception {
    	registerOnForum(userData, FORUM_REGISTER_URL, USERNAME_AVAILABLE_URL);
    }
    
    public static void registerOnForum(final UserAccount userData, final String url, final String userAvailabilityUrl) throws Exception {
        // A taken name throws here, and a failed lookup propagates as RegistrationIOException, so
        // no account data is posted in either case.
        if (!queryUsernameAvailable(userData.getUserName(), userAvailabilityUrl)) {
			failUnavailableUsername(userData.getUserName());
        }
        // A missing gender is sent as the code of NOT_SPECIFIED.
        final UserAccount.Gender gender = userData.getGender() == null ? UserAccount.Gender.NOT_SPECIFIED : userData.getGender();
		// 302 is the only status accepted, so a 200 from this post counts as a failure.
		final int expectedHttpCode = 302;
		postForm(url, new NameValuePair[] {
				new BasicNameValuePair("Email", userData.getEmail()),
        		new BasicNameValuePair("Name", userData.getUserName()),
        		new BasicNameValuePair("Password", userData.getPassword()),
        		new BasicNameValuePair("PasswordMatch", userData.getPassword()),
        		new BasicNameValuePair("Gender", gender.code),
        		new BasicNameValuePair("TermsOfService", "1"),
        		new BasicNameValuePair("Sign_Up", "Anmelden"),
        		new BasicNameValuePair("RememberMe", "0"),
        	},
        	expectedHttpCode
        );
    }

    private static void failUnavailableUsername(String username) throws FeedbackException {
		throw new FeedbackException(MessageFormat.format(RegistrationMessages.RegistrationActions_Username_0_is_not_Available, username));
	}

    public static boolean isUsernameAvailable(String username) throws RegistrationIOException {
    	return queryUsernameAvailable(username, USERNAME_AVAILABLE_URL);
    }
    
    /**
     * Builds the lookup address from url and username, fetches it with a GET that must return 200,
     * and decides the answer from the body text.
     */
    public static boolean queryUsernameAvailable(String username, final String url) throws RegistrationIOException {
    	String requestUrl ;
    	try {
    		// The four-argument URI constructor quotes characters that are illegal in a path, and
    		// resolve joins the name to the base: a base path ending /usernameavailable/ with
    		// username bob gives a path ending /usernameavailable/bob, while a base without the
    		// trailing slash would have its last segment replaced.
    		requestUrl = new URI(url).resolve(new URI(null, null, username, null)).toString();
		} catch (Exception e) {
			// A username or base address that cannot form a URI is reported as unavailable instead
			// of throwing.
			return false;
		}
        try (final FallbackHttpClient fetcher = new FallbackHttpClient(new URL(requestUrl), requestUrl != null && requestUrl.startsWith("https"))) {
        	final HttpResponse feedbackResult = executeGet(requestUrl, fetcher, HttpStatus.SC_OK);
        	// The body is read inside the try, before the client is closed.
        	final String entityAsString = EntityUtils.toString(feedbackResult.getEntity());
        	if (entityAsString != null) {
				// Matching is a case-insensitive substring search, and true is checked first: TRUE
				// gives true, a body that contains both words gives true, and a body with neither
				// word falls through to the throw.
				if (entityAsString.toLowerCase().contains("true")) {
					return true;
				} else if (entityAsString.toLowerCase().contains("false")) {
					return false;
        		}
        	}
    		throw new RegistrationIOException("Unexpected answer from forum.vendor.example: " 
    		    + feedbackResult.getStatusLine().getStatusCode() + " " 
    		    + feedbackResult.getStatusLine().getReasonPhrase() + "\n" 
    		    + entityAsString);
        } catch (RegistrationIOException e) {
        	throw e;
        } catch (Exception e) {
        	throw new RegistrationIOException(e);
        }
    }
    
    public static void storeCredentials(String name, String password) {
        final ISecurePreferences preferences = SecurePreferencesFactory.getDefault().node("com.velmetia.umllab.mylyntracbackend");
        try {
            preferences.put("username", name, false);
            // Only the password is stored encrypted; the username is kept unencrypted under the
            // same fixed node.
            preferences.put("password", password, true);
        } catch (StorageException e) {
            // Storage errors are printed and not rethrown, so callers cannot tell whether saving
            // worked.
            e.printStackTrace();
        }
    }
    

}
