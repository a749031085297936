/*
 * Bundle activator for the runner. start stores the running instance in a static field and
 * registers a ConsoleLogListener with the platform log, and stop clears the field and unregisters
 * the listener. log formats a message and records it as an INFO status that the listener prints.
 */
package com.velmetia.umllab.runner;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class RunnerPlugin extends Plugin {

	public final static String PLUGIN_ID = "com.velmetia.umllab.runner";

	private static RunnerPlugin instance;

	private ConsoleLogListener logListener;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;

		this.logListener = new ConsoleLogListener();
		Platform.addLogListener(this.logListener);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);

		// Stop observing the bundle's error log.
		if (this.logListener != null) {
			Platform.removeLogListener(this.logListener);
			this.logListener = null;
		}
	}

	/**
	 * MessageFormat treats single quotes as escapes, so callers write ''{0}'' to get a quoted
	 * value.
	 */
	public static void log(String string, Object... args) {
		final Status status = new Status(IStatus.INFO, PLUGIN_ID, MessageFormat.format(string, args));
		RunnerPlugin.getDefault().getLog().log(status);
	}

	public static RunnerPlugin getDefault() {
		return instance;
	}
}
