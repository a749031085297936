/*
 * OSGi plugin activator that keeps the running instance in a static field for getPlugin.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class ClassifierPlugin extends Plugin
{
  public static final String PLUGIN_ID = "com.velmetia.diagrams.classdiagram";
  private static ClassifierPlugin plugin;
  
  public ClassifierPlugin() {}
  
  @Override
  public void start(BundleContext context)
    throws Exception
  {
    super.start(context);
    // Published only after super.start returns without throwing.
    plugin = this;
  }
  
  @Override
  public void stop(BundleContext context)
    throws Exception
  {
    // Cleared before super.stop, so getPlugin returns null once stopping begins, and also before
    // the first start.
    plugin = null;
    super.stop(context);
  }
  
  public static ClassifierPlugin getPlugin()
  {
    return plugin;
  }
}
