/*
 * Eclipse plugin activator that publishes its running instance through a static accessor between
 * start and stop; getInstance returns null outside that window, and AbstractJavaMember writes its
 * log entries through it.
 */
package com.velmetia.debug.js;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class FeaturesPlugin extends Plugin
{

   public final static String PLUGIN_ID = "com.velmetia.features.jdt";
   /**
    * Eclipse plugin instance
    */
   private static FeaturesPlugin instance;

   @Override
   public void start(BundleContext context) throws Exception
   {
      instance = this;
      super.start(context);
   }

   @Override
   public void stop(BundleContext context) throws Exception
   {
      instance = null;
      if (context != null) {
         super.stop(context);
      }
   }

   public static FeaturesPlugin getInstance()
   {
      return instance;
   }
   
}
