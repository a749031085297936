/*
 * Plug-in activator that publishes the started instance through a static field and clears it on
 * stop.
 */
package com.velmetia.obf.ky;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {
	public static final String PLUGIN_ID = "com.velmetia.qvto";

	private static Activator instance;

	/**
	 * Before start or after stop, this creates and caches a new instance that has not been
	 * started.
	 */
	public static Activator getDefault() {
		if (instance == null) {
			instance = new Activator();
		}
		
		return instance;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (instance == this) {
			instance = null;
		}
		
		super.stop(context);
	}
}
