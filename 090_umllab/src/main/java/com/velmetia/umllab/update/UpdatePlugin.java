package com.velmetia.umllab.update;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 *
 * This is the main plugin class that starts and stops the bundle. 
 */
public class UpdatePlugin extends AbstractUIPlugin {
	
	/** The identifier of the updates plugin */
	public static final String UPDATES_ID = "com.velmetia.umllab.updates";

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// With a null context the superclass lifecycle is skipped and start does nothing.
		if (bundleContext != null)
			super.start(bundleContext);
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// With a null context the superclass lifecycle is skipped and stop does nothing.
		if (bundleContext != null)
			super.stop(bundleContext);
	}
}
