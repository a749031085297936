/*
 * Bundle activator that keeps a static handle to itself and builds the single analytics instance
 * on start. The instance comes from the provider extension point: a launcher-client provider is
 * favored, and built-in EclipsePlatformAnalytics is the fallback. The instance is shut down
 * through a workbench listener registered at start.
 */
package de.ixveza.platform.analytics.eclipse;

import de.ixveza.platform.analytics.PlatformAnalytics;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

public class EclipseAnalyticsPlugin extends Plugin {

	/**
	 * Extension point queried for 'provider' elements, each naming its implementation in a "class"
	 * attribute.
	 */
	private static final String ANALYTICS_PROVIDER_ID = "de.ixveza.platform.analytics.eclipse.provider";

	private static EclipseAnalyticsPlugin instance;

	private PlatformAnalytics analytics;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set before the analytics are built; EclipsePlatformAnalytics and the proxy-aware sender
		// reach the bundle through getInstance().
		instance = this;
		analytics = createAnalytics(context);
		PlatformUI.getWorkbench().addWorkbenchListener(new AnalyticsShutdownListener(analytics));

	}

	private PlatformAnalytics createAnalytics(BundleContext context) {
		// 1) in case there is more than one 'provider' element, pick the launcher client
		// provider, or EclipsePlatformAnalytics if it is not among them
		// 2) otherwise use the given provider, falling back to EclipsePlatformAnalytics
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		IConfigurationElement[] config = registry.getConfigurationElementsFor(ANALYTICS_PROVIDER_ID);
		IConfigurationElement providerConfigElem = null;
		// Stops at the first launcher-client element; otherwise ends on the last element, e.g. [A,
		// B] leaves B selected, and an empty array leaves null.
		for (IConfigurationElement e : config) {
			providerConfigElem = e;
			if (isLauncherClientAnalyticsProvider(e))
				break;
		}

		if (config.length > 1) {
			// With more than one element the loop has run, so providerConfigElem is not null here.
			if (!isLauncherClientAnalyticsProvider(providerConfigElem)) {
				getLog().log(
						new Status(
								IStatus.WARNING,
								context.getBundle().getSymbolicName(),
								"More than one analytics provider specified. Launcher client provider has not been found. Will use default provider."));
				return new EclipsePlatformAnalytics();
			} else {
				getLog().log(
						new Status(
								IStatus.WARNING,
								context.getBundle().getSymbolicName(),
								"More than one analytics provider specified. Launcher client provider has been found and favored."));
			}
		}

		if (providerConfigElem != null) {
			try {
				Object provider = providerConfigElem.createExecutableExtension("class");
				// An extension whose class is not a PlatformAnalytics falls through to the default
				// without any log entry.
				if (provider instanceof PlatformAnalytics)
					return (PlatformAnalytics) provider;
			} catch (CoreException e) {
				super.getLog().log(
						new Status(IStatus.WARNING, context.getBundle().getSymbolicName(),
								"Could not instantiate platform analytics provider.", e));
			}
		}

		return new EclipsePlatformAnalytics();
	}

	private boolean isLauncherClientAnalyticsProvider(IConfigurationElement e) {
		// Matches the "class" attribute against one fixed class name; a missing attribute yields
		// false.
		return "de.ixveza.eclipse.launcher.client.analytics.LauncherClientPlatformAnalytics".equals(e.getAttribute("class"));
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Analytics are not shut down here; that happens in the listener registered in start.
		super.stop(context);
		instance = null;
	}

	public PlatformAnalytics getAnalytics() {
		return analytics;
	}

	public static EclipseAnalyticsPlugin getInstance() {
		return instance;
	}

}
