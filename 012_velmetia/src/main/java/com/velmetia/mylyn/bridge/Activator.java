/*
 * Bundle activator that keeps the OSGi bundle context in a static field from start to stop, and
 * holds a static enabled flag, off by default, that SourceUmlBridge reads.
 */
package com.velmetia.mylyn.bridge;

import com.velmetia.mylyn.linking.LinkingManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator
    implements BundleActivator {

  private static BundleContext context;
  private static boolean enabled = false;

  static BundleContext getContext() {
    return context;
  }

  public void start(BundleContext bundleContext)
      throws Exception {
    context = bundleContext;
  }

  public void stop(BundleContext bundleContext)
      throws Exception {
    context = null;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static void setEnabled(boolean e) {
    // The previous value is kept so that setting true twice refreshes at most once; disabling
    // never refreshes.
    boolean wasEnabled = enabled;
    enabled = e;

    // Switching on while a context is active triggers a refresh
    if ((!wasEnabled) && (enabled) &&
        (org.eclipse.mylyn.context.core.ContextCore.getContextManager().isContextActive())) {
      LinkingManager.getInstance().refreshAll();
    }
  }
}
