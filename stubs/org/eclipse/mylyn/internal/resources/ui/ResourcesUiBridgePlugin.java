/*
 * Stand-in for Mylyn 3 resources UI (not served): whether changes of workspace resources are
 * added to the active context, with the preference that keeps the user's choice.
 */
package org.eclipse.mylyn.internal.resources.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class ResourcesUiBridgePlugin {

	public static final String PREF_RESOURCE_MONITOR_ENABLED = "org.eclipse.mylyn.ide.resources.resource.monitor.enabled";

	private static final ResourcesUiBridgePlugin INSTANCE = new ResourcesUiBridgePlugin();

	private final IPreferenceStore preferenceStore = new PreferenceStore();

	private volatile boolean resourceMonitoringEnabled = true;

	private ResourcesUiBridgePlugin() {
		preferenceStore.setDefault(PREF_RESOURCE_MONITOR_ENABLED, true);
	}

	public static ResourcesUiBridgePlugin getDefault() {
		return INSTANCE;
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}

	public void setResourceMonitoringEnabled(boolean enabled) {
		resourceMonitoringEnabled = enabled;
	}

	public boolean isResourceMonitoringEnabled() {
		return resourceMonitoringEnabled;
	}
}
