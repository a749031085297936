/*
 * Holds one shared instance of this plug-in in a static field, which the OSGi framework sets on
 * start and clears on stop; getDefault creates an unstarted instance when none is held.
 */
package com.velmetia.obf.ln;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.velmetia.qvto";
    private static Activator plugin;

    public static Activator getDefault() {
        if(plugin == null) {
            plugin = new Activator(); 
        }
        return plugin;
    }
    
    @Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

    /**
     * Called when this plug-in is stopped
     */
    @Override
	public void stop(BundleContext context) throws Exception {
        // Clears the field only if it still holds this instance, so stopping a replaced instance
        // leaves the current one in place.
        if (plugin == this) {
        	plugin = null;
        }
        super.stop(context);
    }

}
