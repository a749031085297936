/*
 * Plug-in that keeps a static handle to itself while started and creates one Xtend type system on
 * demand, so other classes can reach the type system without a bundle context.
 */
package com.velmetia.obf.jw;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.xtend.expression.TypeSystemImpl;
import org.osgi.framework.BundleContext;

public class TypeSystemPlugin extends Plugin {
  
  private TypeSystemImpl typeSystem;
  public static final String PLUGIN_ID = "com.velmetia.features.oaw";
  
  @Override
  public void start(BundleContext context) throws Exception {
    // A null context skips the platform start, which lets the class be started outside an OSGi
    // runtime.
    if (context != null)
      super.start(context);
    instance = this;
  }
  
  @Override
  public void stop(BundleContext context) throws Exception {
    instance = null;
    // Clearing the type system means a restart builds a new one.
    typeSystem = null;
    if (context != null)
      super.stop(context);
  }
  
  public TypeSystemImpl getTypeSystem()
  {
    // Created on first request and reused until stop.
    if (typeSystem == null) {
      typeSystem = new TypeSystemImpl();
    }
    return typeSystem;
  }
  
  /**
   * Null before start and after stop.
   */
  private static TypeSystemPlugin instance;
  
  public static TypeSystemPlugin getInstance() {
    return instance;
  }
  
}
