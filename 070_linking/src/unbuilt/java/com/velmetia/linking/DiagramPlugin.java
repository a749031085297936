/*
 * Plugin activator that keeps the running instance in a static field for getInstance.
 */
package com.velmetia.linking;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class DiagramPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.velmetia.linking.classdiagram";

	private static DiagramPlugin instance;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is set after super.start and cleared before super.stop, so getInstance
		// returns null outside that window.
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	public static DiagramPlugin getInstance() {
		return instance;
	}
}
