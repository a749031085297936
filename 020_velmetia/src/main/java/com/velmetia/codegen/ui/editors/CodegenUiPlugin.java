/*
 * Bundle activator that publishes itself through a static instance between start and stop. It
 * lazily owns one StereotypeCache, which stop disposes after cancelling this bundle's jobs.
 */
package com.velmetia.codegen.ui.editors;

import com.velmetia.emf.util.BundleJob;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 *
 */
public class CodegenUiPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.velmetia.codegen.ui"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so getDefault returns null outside that span.
	 */
	private static CodegenUiPlugin instance;
	
	private StereotypeCache stereotypeCache;
	
	public CodegenUiPlugin() {
		
	}		
	

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// A null context skips the superclass start, but the instance is still published.
		if (context != null) {
			super.start(context);
		}
		instance = this;
	}

	public static CodegenUiPlugin getDefault() {
		return instance;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Jobs of this plug-in are cancelled before the superclass stop runs.
		BundleJob.cancelJobs(this);
		super.stop(context);
		if (stereotypeCache != null) {
			stereotypeCache.dispose();
			stereotypeCache = null;
		}
		instance = null;
	}
	
	public StereotypeCache getStereotypeCache() {
		// Created on first request, so the cache attaches its adapters only when first used; after
		// stop has cleared it, a later call builds a fresh cache.
		if (stereotypeCache == null) {
			stereotypeCache = new StereotypeCache();
		}
		return stereotypeCache;
	}
}
