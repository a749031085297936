/*
 * UI plugin activator that publishes the running instance through a static field, which getDefault
 * reads.
 */
package com.velmetia.umllab.updates;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UpdatesPlugin extends AbstractUIPlugin {

	public final static String PLUGIN_ID = "com.velmetia.umllab.updates";
	private static UpdatesPlugin plugin;

	public static UpdatesPlugin getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// the context may be null; only delegate when one is given
		if (context != null) {
			super.start(context);
		}

		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Clear the shared instance only if no other instance has replaced it since.
		if (plugin == this) {
			plugin = null;
		}
		if (context != null) {
			super.stop(context);
		}
	}
}
