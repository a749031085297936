package com.velmetia.obf.problem;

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
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.util.tracker.ServiceTracker;

import com.velmetia.plugin.UmlLabPlugin;
import com.velmetia.licensing.MarketplaceLicenseProvider;
import com.velmetia.obf.logging.LogEntry;
import com.velmetia.obf.logging.Logger2;

/**
 * Support for HTTP connections through a proxy.
 */
public class ProxyHttpClients {

	/** The default parameters for the request URL. */
	private static final NameValuePair[] defaultParams = {
		new BasicNameValuePair("origin", "umllab")
	};
	
	/**
	 * Opened lazily on first use and then kept open for every later lookup.
	 */
	private static ServiceTracker proxyTracker;
	
	private static synchronized ServiceTracker openProxyTracker() {
		if(proxyTracker == null) {
	        // The null customizer tracks any registered IProxyService with default behaviour.
	        proxyTracker = new ServiceTracker(UmlLabPlugin.getInstance().getBundle().getBundleContext(), IProxyService.class.getName(), null);
	        proxyTracker.open();
		}
		return proxyTracker;
	}
	
	private static IProxyService getProxyService() {
		ServiceTracker proxyTracker = openProxyTracker();
		if(proxyTracker != null) {
			// getService returns null while no proxy service is registered. selectProxyData treats
			// that as no proxy.
			return (IProxyService) proxyTracker.getService();
		} else {
			return null;
		}
	}
	
	/**
	 * Creates a credentials provider for a proxy URL.
	 * 
	 * @param proxyUrl the proxy URL for which the credentials provider should be initialized.
	 * @return the credentials provider.
	 */
	public static CredentialsProvider createCredentialsProvider(String proxyUrl, RequestConfig.Builder requestConfigBuilder, boolean changeHttpsToHttp) {
		CredentialsProvider credsProvider  = new BasicCredentialsProvider();

		// A null builder gives a null provider. Otherwise the provider is returned, and it stays
		// empty unless the proxy needs authentication.
		if(requestConfigBuilder == null) {
			return null;
		}
		// This sets the proxy on the builder as a side effect. The caller must build the
		// RequestConfig after this call.
		configureProxy(proxyUrl, requestConfigBuilder, credsProvider, changeHttpsToHttp);
		return credsProvider;
	}

	/**
	 * Creates a configured HTTP client that can use proxy configuration specified in Eclipse,
	 * manual proxy configuration over a URL, or no proxy. Also supports SSL connections.
	 * 
	 * @param proxyUrl the proxy URL; empty string means that no proxy should be used.
   * @return an HTTP client that will apply system defaults.
	 * @throws Exception any underlying exception thrown by the Java infrastructure.
	 */
	public static CloseableHttpClient createHttpClient(String proxyUrl, Integer timeout, boolean applySystemDefaults) throws Exception {
		return createSslHttpClient(proxyUrl, timeout, applySystemDefaults, false);
	}
	
	/**
	 * Creates a proxied HTTP client that can use proxy configuration specified in Eclipse,
	 * manual proxy configuration over a URL, or no proxy.
	 * 
   * @param applySystemDefaults a flag whether to use proxy configuration from the system.
   * @return an HTTP client that will apply system defaults.
	 * @throws Exception any underlying exception thrown by the Java infrastructure.
	 */
	public static CloseableHttpClient createDefaultHttpClient(String proxyUrl, boolean applySystemDefaults) throws Exception {
		return createProxiedHttpClient(proxyUrl, applySystemDefaults, false);
	}
	
	/**
	 * Creates a configured HTTP client that can use proxy configuration specified in Eclipse,
	 * manual proxy configuration over a URL, or no proxy. Also supports SSL connections.
	 * 
   * @param applySystemDefaults a flag whether to use proxy configuration from the system.
   * @return an HTTP client that will apply system defaults.
	 * @throws Exception any underlying exception thrown by the Java infrastructure.
	 */
	public static CloseableHttpClient createSslHttpClient(String proxyUrl, Integer timeout, boolean applySystemDefaults, boolean changeHttpsToHttp) throws Exception {
	    // Server certificates are checked against this bundled trust store only.
	    URL keystoreUrl = MarketplaceLicenseProvider.class.getResource("/yls.keystore");
	    KeyStore myTrustStore = KeyStore.getInstance("jks");
	    try (InputStream keystoreStream = keystoreUrl.openStream()) {
	        myTrustStore.load(keystoreStream, "KEYSTORE_PASSWORD".toCharArray());
	    }
	    SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(myTrustStore).build();
	    SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext);
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		if(timeout != null) {
			// Sets only the connect timeout, in milliseconds. Null keeps the library default.
			requestConfigBuilder.setConnectTimeout(timeout);
		}
		// Without system defaults, no proxy and no credentials are applied.
		if(applySystemDefaults) {
    		// Must run before requestConfigBuilder.build(), because it sets the proxy on the
    		// builder.
    		CredentialsProvider credsProvider = createCredentialsProvider(proxyUrl, requestConfigBuilder, changeHttpsToHttp);
    		return HttpClients.custom()
    			.setSSLSocketFactory(factory)
    			.setDefaultRequestConfig(requestConfigBuilder.build())
    			.setDefaultCredentialsProvider(credsProvider)
    			.build();
		} else {
    		return HttpClients.custom()
    			.setSSLSocketFactory(factory)
    			.setDefaultRequestConfig(requestConfigBuilder.build())
    			.build();
		}
	}

	/**
	 * Creates a proxied HTTP client that can use proxy configuration specified in Eclipse,
	 * manual proxy configuration over a URL, or no proxy.
	 * 
   * @param applySystemDefaults a flag whether to use proxy configuration from the system.
	 * @return an HTTP client that will apply system defaults.
	 * @throws Exception any underlying exception thrown by the Java infrastructure.
	 */
	public static CloseableHttpClient createProxiedHttpClient(String proxyUrl, boolean applySystemDefaults, boolean changeHttpsToHttp) throws Exception {
	    if(applySystemDefaults) {
			RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
	        CredentialsProvider credsProvider = createCredentialsProvider(proxyUrl, requestConfigBuilder, changeHttpsToHttp);
	        return HttpClients.custom()
	            .setDefaultRequestConfig(requestConfigBuilder.build())
            	.setDefaultCredentialsProvider(credsProvider)
            	.build();
	    } else {
			// The stock client. proxyUrl and changeHttpsToHttp are not used on this path.
			return HttpClients.createDefault();
		}
	}

	public static void configureProxy(String proxyUrl, RequestConfig.Builder requestConfigBuilder, CredentialsProvider credentialsProvider, boolean changeHttpsToHttp) {
		if(requestConfigBuilder == null) {
			return;
		}

		IProxyData proxyData = getProxyDataForString(proxyUrl);
		if (proxyData != null) {
			// The scheme is the proxy type in lower case, for example "HTTPS" becomes "https".
			HttpHost proxy = new HttpHost(proxyData.getHost(), proxyData.getPort(), proxyData.getType().toLowerCase());
			// Only the connection to the proxy switches to http. The comparison is case-sensitive.
			if(Objects.equals(proxyData.getType(), "HTTPS") && changeHttpsToHttp) {
				proxy = new HttpHost(proxyData.getHost(), proxyData.getPort(), "HTTP".toLowerCase());
			}
			requestConfigBuilder.setProxy(proxy);
			
			if (proxyData.isRequiresAuthentication()) {
				String userId = proxyData.getUserId();
				String password = proxyData.getPassword();
				// Credentials are scoped to the proxy's host and port. A missing user id or
				// password leaves the provider empty.
				if (userId != null && password != null) {
					credentialsProvider.setCredentials(
							new AuthScope(proxyData.getHost(), proxyData.getPort()), 
							new UsernamePasswordCredentials(proxyData.getUserId(), proxyData.getPassword())
							);
				}
			}
		}
	}

	/**
	 * Extracts proxy data for a specific URL String from the Eclipse proxy data configuration.
	 * 
	 * @param proxyUrl the URL of the proxy server.
	 * @return the proxy data.
	 */
	public static IProxyData getProxyDataForString(String proxyUrl) {
		// Null or empty means no proxy.
		if (proxyUrl == null || "".equals(proxyUrl)) {
			return null;
		}
		URI proxyUri;
		try {
			proxyUri = new URI(proxyUrl);
			// try to check other variants of MalformedURLException
			proxyUri.toURL();
		} catch (URISyntaxException e) {
			// Syntax errors from URI parsing and from URL conversion both surface as
			// IllegalArgumentException.
			throw new IllegalArgumentException("cannot read proxy settings", e);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("cannot read proxy settings", e);
		}
		return selectProxyData(proxyUri);
	}

	/**
	 * Extracts proxy data for a specific URL from the Eclipse proxy data configuration.
	 * 
	 * @param proxyUrl the URL of the proxy server.
	 * @return the proxy data.
	 */
	public static IProxyData getProxyDataForUrl(URL proxyUrl) {
		try {
			// toURI fails for URLs that are not valid URIs, for example ones containing an
			// unescaped space.
			return selectProxyData(proxyUrl.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("cannot read proxy settings", e);
		}
	}

	/**
	 * Selects proxy data for a given {@link URI} from the Eclipse proxy service.
	 * 
	 * @param uri the URI.
	 * @return the proxy data for the given URI
	 */
	public static IProxyData selectProxyData(URI uri) {
		IProxyService proxyService = getProxyService();
		if (proxyService == null) {
			return null;
		}
		// Only the first entry is used. A null or empty result, or a null first entry, means no
		// proxy.
		IProxyData[] proxyDataArray = proxyService.select(uri);
		if (proxyDataArray != null && proxyDataArray.length > 0 && proxyDataArray[0] != null) {
			return proxyDataArray[0];
		}
		return null;
	}

	public static boolean isHttpUrl(URL url) {
		if(url.getProtocol() == null) {
			return false;
		}
		// The check ignores case: "HTTPS" passes, "ftp" does not.
		if(!"https".equalsIgnoreCase(url.getProtocol()) && !"http".equalsIgnoreCase(url.getProtocol())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Appends default parameters to a given URL/URI. 
	 * 
	 * @param url the URL.
	 * @return the new URL with parameters.
	 */
	public static String appendParameters(String url) {
		if(url == null) {
			return null;
		}
		
		// URLs containing neither host marker are returned unchanged.
		if(!url.contains("company.example") && !url.contains("product.example")) {
			return url;
		}
		
		int indexOfFragment = url.indexOf('#');
		int indexOfQuery = url.indexOf('?');
		StringBuilder builder = new StringBuilder();
		
		if((indexOfQuery == -1 && indexOfFragment == -1) && (url.endsWith("company.example") || url.endsWith("product.example"))){
			builder.append("/");
		}
		
		// An existing query gets the parameters appended after '&'. Otherwise a new query starts
		// with '?'.
		if(indexOfQuery == -1) {
			builder.append("?");
		} else {
			builder.append("&");
		}

		// Pairs are joined with '&' as name=value, without encoding.
		for(int i = 0; i < defaultParams.length; i++) {
			NameValuePair nvp = defaultParams[i];
			if(i > 0) {
				builder.append('&');
			}
			builder.append(nvp.getName()).append('=').append(nvp.getValue()); 
		}			
		
		
		// The parameters must go before any fragment, for example "path#top" becomes
		// "path?origin=umllab#top".
		if(indexOfFragment == -1) {
			// no '#' in that URL
			return url + builder;
		} else {
			// insert the builder before the fragment
			String beforeFragment = url.substring(0, indexOfFragment);
			String afterFragment = url.substring(indexOfFragment);
			return beforeFragment + builder + afterFragment;
		}
	}
	

	public static URL appendParametersToUrl(URL url) {
		// Only the host is tested here, unlike appendParameters, which searches the whole string.
		if(url == null || url.getHost() == null || 
			!(url.getHost().endsWith("company.example") || url.getHost().endsWith("product.example"))) {
			return url;
		}
		try	{
			StringBuilder query = new StringBuilder(url.getQuery() == null ? "?" : "?" + url.getQuery() + "&");
			for(int i = 0; i < defaultParams.length; i++) {
				if(i > 0) {
					query.append('&');
				}
				query.append(defaultParams[i].getName()).append('=').append(defaultParams[i].getValue());
			}
			if(url.getRef() != null) {
				query.append('#').append(url.getRef());
			}
			// "?..." is resolved against url, so the scheme, host and path come from url and the
			// query comes from the relative spec.
			return new URL(url, query.toString());
		} catch (MalformedURLException mue) {
			// On failure the original URL is returned and the error is logged at debug level only.
			Logger2.getDefault().log(LogEntry.Severity.DEBUG, "Failed to add additional parameters to website URL", mue);
			return url;
		}
	}
	
}
