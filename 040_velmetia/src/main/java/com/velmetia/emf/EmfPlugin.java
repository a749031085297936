/*
 * Holds the running plugin in a static field: start records the object after the base start, and
 * stop clears it before the base stop, so getInstance returns null before start and after stop.
 */
package com.velmetia.emf;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class EmfPlugin extends Plugin {

    public static final String PLUGIN_ID = "com.velmetia.features.oaw";
    private static EmfPlugin instance;

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // A null context skips only the base-class call; the instance is still recorded.
        if (context != null) {
            super.start(context);
        }
        instance = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        instance = null;
        if (context != null) {
            super.stop(context);
        }
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static EmfPlugin getInstance() {
        return instance;
    }
}
