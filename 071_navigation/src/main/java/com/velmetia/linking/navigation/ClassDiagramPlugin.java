package com.velmetia.linking.navigation;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ClassDiagramPlugin extends AbstractUIPlugin  {

	/**
	 * The plugin ID
	 */
	public static final String PLUGIN_ID = "com.velmetia.linking.classdiagram";

	/**
	 * The singleton instance of this plugin
	 */
	private static ClassDiagramPlugin sharedInstance;

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned only after super.start succeeds and cleared before super.stop, so getInstance
		// returns null before start, after stop, or if start throws.
		sharedInstance = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		sharedInstance = null;
		super.stop(context);
	}

	/**
	 * Returns the singleton instance of this plug-in.
	 * 
	 * @return the singleton instance of this plug-in
	 */
	public static ClassDiagramPlugin getInstance() {
		return sharedInstance;
	}
}
