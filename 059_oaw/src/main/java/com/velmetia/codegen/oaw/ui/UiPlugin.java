/*
 * Bundle activator that publishes itself through a static instance on start and clears it on stop;
 * a null context skips super.start but still publishes the instance.
 */
package com.velmetia.codegen.oaw.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UiPlugin extends AbstractUIPlugin {
   public static final String PLUGIN_ID = "com.velmetia.codegen.oaw.ui";
   private static UiPlugin instance;

   public UiPlugin() {
   }

   /**
    * Null before start and after stop.
    */
   public static UiPlugin getInstance() {
      return instance;
   }

   @Override
   public void start(BundleContext context) throws Exception {
      if (context != null) {
         super.start(context);
      }
      instance = this;
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      instance = null;
      super.stop(context);
   }
}
