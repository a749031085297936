/*
 * Shuts down the shared analytics once the workbench starts closing, swallowing any error so
 * analytics can never block or break shutdown.
 */
package de.ixveza.platform.analytics.eclipse;

import de.ixveza.platform.analytics.PlatformAnalytics;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;

public class AnalyticsShutdownListener implements IWorkbenchListener {

	private PlatformAnalytics analytics;

	public AnalyticsShutdownListener(PlatformAnalytics analytics) {
		this.analytics = analytics;
	}

	@Override
	public boolean preShutdown(IWorkbench workbench, boolean forced) {
		try {
			analytics.shutdown();
		} catch (Throwable t) {
		}
		// Returning true lets the workbench proceed with shutdown.
		return true;
	}

	@Override
	public void postShutdown(IWorkbench workbench) {

	}

}
