/*
 * Plugin activator that keeps a static reference to itself from start to stop, and installs or
 * removes the linking manager's context listener on request.
 */
package com.velmetia.mylyn.linking;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class LinkingPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.velmetia.mylyn.linking";

	private static LinkingPlugin instance;

	public static LinkingPlugin getPlugin() {
		return instance;
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);

		instance = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		instance = null;

		super.stop(context);
	}

	private boolean started; // synchronized

	/**
	 * Under this lock, the started flag lets repeated calls install the listener once, and
	 * lazyStop removes it only after a start.
	 */
	public synchronized void lazyStart() {
		if (!started) {
			started = true;

			LinkingManager.getInstance().install();
		}
	}

	public synchronized void lazyStop() {
		if (started) {
			started = false;

			LinkingManager.getInstance().uninstall();
		}
	}
}
