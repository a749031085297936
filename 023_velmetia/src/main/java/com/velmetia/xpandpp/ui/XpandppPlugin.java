/*
 * Holds the plug-in's singleton instance and ID; the editor classes reach its preference store
 * through getDefault.
 */
package com.velmetia.xpandpp.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class XpandppPlugin extends AbstractUIPlugin {
	
	/**
	 * Plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.velmetia.xpandpp.ui" ; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so getDefault returns null outside that span.
	 */
	private static XpandppPlugin plugin;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// A null context skips the superclass lifecycle but still installs the singleton.
		if (context != null) {
			super.start(context);
		}
		
		plugin = this;

		// Both calls are made only for their side effects; their return values are discarded.
		getPreferenceStore();
		getBundle();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The singleton is cleared before the superclass stops.
		plugin = null;
		if (context != null) {
			super.stop(context);
		}
	}

	/**
	 * @return Returns the singleton instance of the XpandppPlugin
	 * class.
	 */
	public static XpandppPlugin getDefault() {
		return plugin;
	}
}
