package com.velmetia.umllab.intro;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class IntroActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.velmetia.umllab.intro";

	// The shared instance
	private static IntroActivator instance;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start and cleared before super.stop, so getInstance returns this
		// plug-in only while it is started.
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static IntroActivator getInstance() {
		// Null before start and after stop. IntroEditor and IntroStartup use the result without a
		// null check.
		return instance;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		// The path is resolved inside this plug-in's bundle.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
