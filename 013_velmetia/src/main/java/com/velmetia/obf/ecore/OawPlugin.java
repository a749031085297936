/*
 * Bundle activator that publishes the running instance through a static field for getInstance.
 */
package com.velmetia.obf.ecore;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Defines the {@link Plugin} implementation for this plug-in.
 */
public class OawPlugin extends Plugin {

    /**
     * The plug-in identifier.
     */
    public static final String PLUGIN_ID = "com.velmetia.features.oaw";

    @Override
    public void start(final BundleContext context) throws Exception {
        // A null context skips the superclass start, yet the instance is still published.
        if (context != null) {
            super.start(context);
        }
        OawPlugin.instance = this;
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        // The field is cleared before the superclass stops, so getInstance returns null throughout
        // shutdown.
        OawPlugin.instance = null;
        if (context != null) {
            super.stop(context);
        }
    }

    private static OawPlugin instance;

    /**
     * Method getInstance.
     * 
     * @return
     */
    public static OawPlugin getInstance() {
        return OawPlugin.instance;
    }
}
