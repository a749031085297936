/*
 * Plugin activator that keeps a static instance while started. When the lazy startup hook runs, it
 * creates a DiagramFocusUpdater and registers it as a context listener. Stopping removes that
 * listener before the instance is cleared. Its image registry loads the focus icons and needs a
 * display.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.obf.images.PluginImageRegistry;
import com.velmetia.obf.ui.DisplayUtil;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.ui.IContextUiStartup;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class FocusPlugin extends AbstractUIPlugin
{
   public static final String PLUGIN_ID = "com.velmetia.diagrams.classdiagram.mylyn";

   public static final String NAMESPACE_URI = "http://www.uml-tools.example/mylyn/";

   /**
    * Derived from the plugin id, e.g. com.velmetia.diagrams.classdiagram.mylyn.focusState.
    */
   public static final String FOCUS_STATE_KEY = PLUGIN_ID + ".focusState";

   private static FocusPlugin instance;

   /**
    * Lazy startup hook called by Mylyn's context UI.
    */
   public static class FocusLazyStartup implements IContextUiStartup
   {
      /**
       * Relies on start having already set the instance that getDefault returns.
       */
      public void lazyStartup()
      {
         FocusPlugin.getDefault().lazyStart();
      }
   }

   private DiagramFocusUpdater focusUpdater;

   public void start(BundleContext context) throws Exception
   {
      super.start(context);
      // Set after super.start so that getDefault returns a started plugin.
      instance = this;
   }

   public void stop(BundleContext context) throws Exception
   {
      // The listener is removed before the instance is cleared and the bundle stops.
      lazyStop();
      instance = null;
      super.stop(context);
   }

   private void lazyStart()
   {
      focusUpdater = new DiagramFocusUpdater();
      ContextCore.getContextManager().addListener(focusUpdater);
   }

   private void lazyStop()
   {
      ContextCore.getContextManager().removeListener(focusUpdater);
      focusUpdater = null;
   }

   public static FocusPlugin getDefault()
   {
      return instance;
   }

   public DiagramFocusUpdater getFocusUpdater()
   {
      return focusUpdater;
   }

   @Override
   protected ImageRegistry createImageRegistry()
   {
      Display display = DisplayUtil
            .getStandardDisplay();
      // Without a display no images can be created, so an SWTError is thrown instead of a registry
      // being returned.
      if (display != null)
      {
         return new PluginImageRegistry(this,
               FocusIcons.ICONS_PATH, display);
      }
      else
      {
         throw new SWTError(22);
      }
   }
}
