/*
 * Keeps a static reference to the running plugin. start sets it after the superclass starts, and
 * stop clears it before the superclass stops, so getInstance returns null outside that span.
 */
package com.velmetia.obf.binding;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class AssocsPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.velmetia.assocs.features";
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		_instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		_instance  = null;
		super.stop(context);
	}
	
	private static AssocsPlugin _instance;
	
	public static AssocsPlugin getInstance() {
		return _instance;
	}
	

}
