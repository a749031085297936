/*
 * HTTP usage sender that routes requests through the proxy Eclipse picks for the request URI,
 * adding basic proxy credentials when required. The proxy service is found through an OSGi service
 * tracker opened on first use. Missing service, no proxy match or a bad URI all leave the request
 * without a proxy or credentials.
 */
package de.ixveza.platform.analytics.eclipse;

import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.impl.http.SimpleUsageSender;

import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.util.tracker.ServiceTracker;

public class EclipseProxyAwareUsageSender<T extends UsageEvent> extends SimpleUsageSender<T> {

	private static final Log log = LogFactory.getLog(EclipseProxyAwareUsageSender.class);

	/**
	 * Opened lazily with the analytics bundle's context.
	 */
	private ServiceTracker proxyTracker;

	public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
		applyProxySettings(requestConfigBuilder);
		return requestConfigBuilder;
	}

	private void applyProxySettings(RequestConfig.Builder configBuilder) {
		try {
			IProxyData proxyData = getProxyData();
			if (proxyData != null) {
				// Only host and port are taken from the proxy entry.
				HttpHost proxy = new HttpHost(proxyData.getHost(), proxyData.getPort());
				configBuilder.setProxy(proxy);
			}
		} catch (URISyntaxException e) {
			log.error("Could not create proxy configuration.", e);
		}
	}

	public CredentialsProvider customCredentialsProvider() {
		try {
			IProxyData proxyData = getProxyData();
			// Null means no custom credentials, including when no proxy applies.
			if (proxyData == null)
				return null;

			if (proxyData.isRequiresAuthentication()) {
				String userId = proxyData.getUserId();
				String password = proxyData.getPassword();
				// Credentials are set only when both user id and password are present.
				if (userId == null || password == null)
					return null;

				BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				// Scoped to the proxy's host and port, so these credentials answer only that
				// proxy.
				credentialsProvider.setCredentials(
						new AuthScope(proxyData.getHost(), proxyData.getPort()),
						new UsernamePasswordCredentials(proxyData.getUserId(), proxyData.getPassword()));
				return credentialsProvider;
			} else
				return null;
		} catch (URISyntaxException e) {
			log.error("Could not create credentials provider for proxy settings.", e);
			return null;
		}
	}

	private IProxyData getProxyData() throws URISyntaxException {
		IProxyService proxyService = getProxyService();
		if (proxyService == null)
			return null;
		// createRequestUri can throw URISyntaxException, which both callers catch; only the first
		// proxy entry is used.
		IProxyData[] proxyData = proxyService.select(createRequestUri());
		if (proxyData == null || proxyData.length == 0 || proxyData[0] == null)
			return null;

		return proxyData[0];
	}

	private ServiceTracker getServiceTracker() {
		if (proxyTracker == null) {
			// Passing null as the customizer tracks any registered IProxyService; the tracker must
			// be opened before getService can return one.
			proxyTracker = new ServiceTracker(
					EclipseAnalyticsPlugin.getInstance().getBundle().getBundleContext(),
					IProxyService.class.getName(),
					null);
			proxyTracker.open();
		}
		return proxyTracker;
	}

	private IProxyService getProxyService() {
		ServiceTracker proxyTracker = getServiceTracker();
		if (proxyTracker != null)
			return (IProxyService) proxyTracker.getService();

		return null;
	}

}
