/*
 * Eclipse plugin activator that keeps the running instance in a static field.
 */
package com.velmetia.obf.jz;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class UmlPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.velmetia.features.uml";
	private static UmlPlugin instance;
	
	/* Overridden. */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	/* Overridden. */
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}
	
	/**
	 * Returns null before start and after stop.
	 */
	public static UmlPlugin getDefault() {
		return instance;
	}
	
}
