package com.velmetia.emf.util;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.config.RequestConfig.Builder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.util.tracker.ServiceTracker;

import com.velmetia.licensing.FloatingLicense;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.uml.messages.UmlLabPlugin;

public class HttpClientUtils {
	/**
	 * Parameters appended to links for the recognised hosts. With this single entry the text added
	 * is "?origin=..." or "&origin=...".
	 */
	private static final NameValuePair[] ORIGIN_PARAMS = new NameValuePair[] { new BasicNameValuePair("origin", "umllab") };
	private static ServiceTracker proxyTracker;

	private static synchronized ServiceTracker getProxyTracker() {
		if (proxyTracker == null) {
			proxyTracker = new ServiceTracker(UmlLabPlugin.getInstance().getBundle().getBundleContext(), IProxyService.class.getName(), null);
			proxyTracker.open();
		}
		return proxyTracker;
	}

	private static IProxyService getProxyService() {
		ServiceTracker tracker = getProxyTracker();
		if (tracker != null) {
			// getService returns null when no proxy service is registered, and callers treat that
			// as no proxy.
			return (IProxyService) tracker.getService();
		}
		return null;
	}

	/**
	 * Creates a credentials provider based on the give URL string
	 * 
	 * @param url
	 *            the URL we are going to
	 * @param builder
	 * @param forceHttp
	 *            the protocol to set in the credentials provider
	 * @return the credentials provider
	 */
	public static CredentialsProvider createCredentialsProvider(String url,
			Builder builder, boolean forceHttp) {

		// Returns null only for a null builder. Otherwise the provider holds proxy credentials if
		// the selected proxy requires them, and is empty if not.
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		if (builder == null) {
			return null;
		}
		applyProxy(url, builder, credentialsProvider, forceHttp);

		return credentialsProvider;

	}

	/**
	 * Create a secure closable http client using the custom keystore.
	 * 
	 * @param url
	 * @param connTimeout
	 * @param useProxyService
	 * @return a closeable http client.
	 * @throws Exception
	 */
	public static CloseableHttpClient createSecureClient(String url,
			Integer connTimeout, boolean useProxyService) throws Exception {
		return createClient(url, connTimeout, useProxyService, false);
	}

	/**
	 * Create a closable http client which uses the proxy service registered with
	 * the Eclipse platform only if useProxyService is true.
	 * 
	 * @param url
	 * @param useProxyService
	 * @return a closeable http client.
	 * @throws Exception
	 */
	public static CloseableHttpClient createClientWithProxy(String url,
			boolean useProxyService) throws Exception {
		return createConfiguredClient(url, useProxyService, false);
	}

	/**
	 * Create a closable http client which uses the custom keystore and, if
	 * useProxyService is true, the proxy service registered with the Eclipse
	 * platform.
	 * 
	 * @param url
	 * @param connTimeout
	 * @param useProxyService
	 * @param forceHttp
	 *            in case HTTPS is set and this is true, protocol will be forced
	 *            to HTTP
	 * @return a closeable http client.
	 * @throws Exception
	 */
	public static CloseableHttpClient createClient(String url,
			Integer connTimeout, boolean useProxyService, boolean forceHttp)
			throws Exception {
		// Trust material comes only from the bundled keystore, so HTTPS servers whose certificates
		// do not chain to it fail the handshake.
		URL customKeyStore = FloatingLicense.class.getResource("/yls.keystore");
		KeyStore myTrustStore = KeyStore.getInstance("jks");
		try (InputStream keyStoreStream = customKeyStore.openStream()) {
			myTrustStore.load(keyStoreStream, "KEYSTORE_PASSWORD".toCharArray());
		}
		SSLContext sslcontext = SSLContexts.custom()
				.loadTrustMaterial(myTrustStore).build();
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
				sslcontext);

		CloseableHttpClient httpclient;
		Builder custom = RequestConfig.custom();
		if (connTimeout != null) {
			// Only the connect timeout is set, in milliseconds. A null timeout keeps the library
			// default.
			custom.setConnectTimeout(connTimeout);
		}
		if (useProxyService) {
			// This must run before custom.build(), because it sets the proxy on the builder and
			// build takes a snapshot of the settings.
			CredentialsProvider credentialsProvider = createCredentialsProvider(
					url, custom, forceHttp);
			httpclient = HttpClients.custom().setSSLSocketFactory(sslsf)
					.setDefaultRequestConfig(custom.build())
					.setDefaultCredentialsProvider(credentialsProvider).build();
		} else {
			httpclient = HttpClients.custom().setSSLSocketFactory(sslsf)
					.setDefaultRequestConfig(custom.build()).build();
		}

		return httpclient;
	}

	/**
	 * Create a closable http client which uses the proxy service registered with
	 * the Eclipse platform only if useProxyService is true.
	 * 
	 * @param url
	 * @param useProxyService
	 * @param forceHttp
	 *            in case HTTPS is set and this is true, protocol will be forced
	 *            to HTTP
	 * @return a closeable http client.
	 * @throws Exception
	 */
	public static CloseableHttpClient createConfiguredClient(String url,
			boolean useProxyService, boolean forceHttp) throws Exception {
		CloseableHttpClient httpclient;
		if (useProxyService) {
			Builder custom = RequestConfig.custom();
			CredentialsProvider credentialsProvider = createCredentialsProvider(
					url, custom, forceHttp);
			httpclient = HttpClients.custom()
					.setDefaultRequestConfig(custom.build())
					.setDefaultCredentialsProvider(credentialsProvider).build();
		} else {
			// Without the proxy service, the library's default client is used, with default trust
			// settings and no platform proxy.
			httpclient = HttpClients.createDefault();
		}
		return httpclient;
	}

	/**
	 * Does nothing for a null builder, and sets nothing when the platform reports no proxy for the
	 * URL.
	 */
	public static void applyProxy(String urlString, Builder custom,
			CredentialsProvider credentialsProvider, boolean forceHttp) {

		if (custom == null)
			return;

		// APPLY THE SYSTEM PROXY SETTINGS
		IProxyData proxyData = getProxyData(urlString);
		if (proxyData != null) {
			HttpHost proxyHost = new HttpHost(proxyData.getHost(),
					proxyData.getPort(), proxyData.getType().toLowerCase());
			if (Objects.equals(proxyData.getType(), "HTTPS") && forceHttp) {
				proxyHost = new HttpHost(proxyData.getHost(),
						proxyData.getPort(), "HTTP".toLowerCase());
			}
			custom.setProxy(proxyHost);
			// APPLY AUTHENTICATION IF THERE IS ANY
			if (proxyData.isRequiresAuthentication()) {

				String userId = proxyData.getUserId();
				String password = proxyData.getPassword();
				// Credentials are scoped to the proxy host and port, and are set only when both
				// the user ID and the password are present.
				if (userId != null && password != null) {
					credentialsProvider.setCredentials(new AuthScope(
							proxyData.getHost(), proxyData.getPort()),
							new UsernamePasswordCredentials(proxyData
									.getUserId(), proxyData.getPassword()));

				}
			}
		}
	}

	/**
	 *Checks whether we have a proxy Settings using the Company URi to go out. 
	 * 
	 * @param companyURI
	 * @return
	 */
	public static IProxyData getProxyData(String companyURI) {

		// Null or empty input skips the lookup and returns null. Text that is not a valid URI, or
		// cannot become a URL, throws IllegalArgumentException instead of silently using no proxy.
		URI url = null;

		// Try parsing the URI (Just to be sure that the user filled the company
		// URI.
		if (companyURI != null && !"".equals(companyURI)) {
			try {
				url = new URI(companyURI);
				// test url to see if it is valid and also to detect simplified
				// schemes like http:server:3443
				url.toURL();
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("cannot read proxy settings",
						e);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("cannot read proxy settings",
						e);
			}
		} else {
			// if no address is given then we don't have to test for proxy
			// settings
			return null;
		}

		return selectProxyData(url);
	}

	/**
	 * Obtain the <code>IProxyData</code> instance object for the given
	 * {@link URL}.
	 * 
	 * @return the <code>IProxyData</code> instance containing all proxy data
	 */
	public static IProxyData getProxyDataForUrl(URL serverUrl) {
		try {
			return selectProxyData(serverUrl.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("cannot read proxy settings", e);
		}
	}

	public static IProxyData selectProxyData(URI url) {
		IProxyService proxyService = getProxyService();
		if (proxyService == null) {
			return null;
		}
		IProxyData[] data = proxyService.select(url);

		// Only the first proxy the service returns is used. An empty or null selection means no
		// proxy.
		if (data != null && data.length > 0 && data[0] != null) {
			return data[0];
		} else {
			return null;
		}

	}

	public static boolean isHttpUrl(URL url) {
		if (url.getProtocol() == null) {
			return false;
		}

		// The scheme check ignores case, so "HTTP" and "Https" both count.
		if ("https".equalsIgnoreCase(url.getProtocol())
				|| "http".equalsIgnoreCase(url.getProtocol())) {
			return true;
		} else {
			return false;
		}
	}

	public static String appendOriginToString(String string) {
		if (string == null) {
			return null;
		}

		if (string.contains("company.example")||string.contains("product.example")) {

			int anchorStartIndex = string.indexOf('#');
			int parameterStartIndex = string.indexOf('?');
			StringBuilder extension = new StringBuilder();
			if ((parameterStartIndex == -1 && anchorStartIndex == -1)
					&& (string.endsWith("company.example")||string.endsWith("product.example")) ) {
				extension.append("/");
			}
			extension.append(parameterStartIndex == -1 ? '?' : '&');
			for (int i = 0; i < ORIGIN_PARAMS.length; i++) {
				NameValuePair p = ORIGIN_PARAMS[i];
				if (i > 0) {
					extension.append('&');
				}
				extension.append(p.getName()).append('=').append(p.getValue());
			}

			if (anchorStartIndex != -1) {
				String fileWithoutFragment = string.substring(0,
						anchorStartIndex);
				String fragment = string.substring(anchorStartIndex);
				return fileWithoutFragment + extension + fragment;
			}
			return string + extension;
		}
		return string;
	}

	public static URL appendOriginToUrl(URL url) {
		if (url == null) {
			return null;
		}
		if (url.getHost() == null) {
			return url;
		}

		String host = url.getHost();
		// Unlike the string variant, this matches on the host suffix only.
		if (host.endsWith("company.example") || host.endsWith("product.example")) {
			try {
				StringBuilder query = new StringBuilder(url.getQuery() == null ? "?" : "?" + url.getQuery() + "&");
				for (int i = 0; i < ORIGIN_PARAMS.length; i++) {
					if (i > 0) {
						query.append('&');
					}
					query.append(ORIGIN_PARAMS[i].getName()).append('=').append(ORIGIN_PARAMS[i].getValue());
				}
				if (url.getRef() != null) {
					query.append('#').append(url.getRef());
				}
				// The query is resolved as a relative reference starting with '?', which keeps the
				// path; the existing query and fragment are carried into it. On failure the original
				// URL is returned after a debug log entry.
				return new URL(url, query.toString());
			} catch (MalformedURLException e) {
				StatusLog.getCurrent().logWithException(LogMessage.Severity.DEBUG,
						"Failed to add additional parameters to website URL", e);
				return url;
			}
		}
		return url;
	}

}
