package com.velmetia.debug.jdi;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin class that controls the lifecycle of this plugin and
 * keeps its singleton instance.
 */
public class JdtDebugPlugin extends Plugin {
    /** Unique identifier for the debug plugin. */
    public static final String PLUGIN_ID = "com.velmetia.features.jdt";

    /**
     * Null before start and after stop. Callers of getInstance, such as the error logging in
     * unwrapValue, need a started plugin.
     */
    private static JdtDebugPlugin instance;

    /**
     * Registers this plugin as the singleton instance and starts it.
     *
     * @param context supplies bundle-specific information
     *
     * @throws Exception when the forwarded start notification complains
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // Set before the superclass start so code reached during startup can already find the
        // instance.
        instance = this;
        super.start(context);
    }

    /**
     * Clears the singleton instance and stops this plugin if a context
     * is supplied.
     *
     * @param context supplies bundle-specific information
     *
     * @throws Exception when the forwarded stop notification complains
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        instance = null;
        // A null context only clears the instance; the superclass stop is skipped.
        if (context != null) super.stop(context);
    }

    /**
     * Retrieves the unique singleton instance of this plugin.
     *
     * @return the current plugin instance
     */
    public static JdtDebugPlugin getInstance() {
        return instance;
    }
}
