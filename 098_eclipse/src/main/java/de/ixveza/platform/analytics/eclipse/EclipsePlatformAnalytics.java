/*
 * Eclipse-specific analytics built on DefaultPlatformAnalytics. It stores queued events under the
 * bundle's state location and sends them through a sender that uses the workbench proxy settings.
 * Tasks run as Eclipse jobs, and terms-acceptance providers are loaded from an extension point.
 * The collaborators come from overridden getters, with the sender and executor created lazily and
 * kept in inherited fields.
 */
package de.ixveza.platform.analytics.eclipse;

import de.ixveza.platform.analytics.AnalyticsTaskExecutor;
import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.eclipse.serialization.OSGiAwareUsageDataSerializer;
import de.ixveza.platform.analytics.impl.DefaultPlatformAnalytics;
import de.ixveza.platform.analytics.impl.UsageDataSerializer;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;

public class EclipsePlatformAnalytics extends DefaultPlatformAnalytics {

	private static final String TNC_ACCEPTANCE_PROVIDER_ID = "de.ixveza.platform.analytics.eclipse.sender.tnc";

	private static final Log log = LogFactory.getLog(EclipsePlatformAnalytics.class);

	private File filestoreLocation() {
		// Requires EclipseAnalyticsPlugin to have started, since the bundle is taken from its
		// static instance.
		IPath metadataLocation = Platform.getStateLocation(EclipseAnalyticsPlugin.getInstance().getBundle());
		return new File(metadataLocation.toFile(), "events.ser");
	}

	public UsageDataSerializer getUsageDataSerializer() {
		// A new serializer is created on each call, unlike the sender and executor, which are
		// cached.
		return new OSGiAwareUsageDataSerializer(filestoreLocation());
	}

	public UsageSender<UsageEvent> getUsageSender() {
		// The inherited field is filled on first use and reused afterwards.
		if (sender == null) {
			sender = new EclipseProxyAwareUsageSender<UsageEvent>();
		}
		return sender;
	}

	public AnalyticsTaskExecutor getAnalyticsTaskExecutor() {
		if (threadManager == null) {
			threadManager = new EclipseAnalyticsTaskExecutor();
		}
		return threadManager;
	}

	@Override
	protected void initializeAcceptanceProviders(List<TnCAcceptanceProvider> acceptanceProviders) {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		IConfigurationElement[] config = registry.getConfigurationElementsFor(TNC_ACCEPTANCE_PROVIDER_ID);
		for (IConfigurationElement acceptanceProviderConfig : config)
			try {
				TnCAcceptanceProvider provider = (TnCAcceptanceProvider) acceptanceProviderConfig.createExecutableExtension("class");
				acceptanceProviders.add(provider);
			} catch (ClassCastException | CoreException e) {
				log.error("Could not instantiate TnCAcceptanceProvider.", e);
			}
	}
}
