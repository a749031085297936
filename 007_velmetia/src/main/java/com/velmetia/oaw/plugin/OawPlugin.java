/*
 * OSGi bundle activator that keeps the running plugin in a static field for global lookup.
 * getInstance returns null before start and after stop.
 */
package com.velmetia.oaw.plugin;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class OawPlugin extends Plugin {
	
	public static final String PLUGIN_ID = "com.velmetia.codegen.reverse.oaw";

	private static OawPlugin instance;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// A null context skips the framework start, but the instance is still published.
		if ( context != null ) {
			super.start( context );
		}
		
		instance = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before the superclass stop, so lookups during shutdown already
		// see null.
		instance = null;
		
		if ( context != null ) {
			super.stop( context );
		}		
	}

	public static OawPlugin getInstance () {
		return instance;
	}	
}
