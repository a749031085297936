/*
 * Plug-in activator that keeps a static reference to itself and owns the DiagramFocusUpdater
 * registered as a Mylyn context listener. start sets the instance, and the nested FocusStartup,
 * called by the context UI, then creates and registers the listener through that instance. stop
 * unregisters the listener and clears the instance before the superclass stops, so getInstance
 * returns null outside the start–stop span. Images come from a registry rooted at the icons
 * folder.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.ui.PluginImageRegistry;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.ui.IContextUiStartup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class FocusPlugin extends AbstractUIPlugin {

	/**
	 * Mylyn calls lazyStartup once its context UI starts, so DiagramFocusUpdater is created only then.
	 * Requires start to have set the instance.
	 */
	public static class FocusStartup implements IContextUiStartup {

		/**
		 * @see org.eclipse.mylyn.context.ui.IContextUiStartup
		 */
		public void lazyStartup() {
			FocusPlugin.getInstance().registerListener();
		}

	}

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.velmetia.diagrams.classdiagram.mylyn";

	public static final String URL_PREFIX = "http://www.vendor.example/umllab/mylyn/";

	public static final String FOCUS_STATE_ID = PLUGIN_ID + ".focusState";

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	private void registerListener() {
		focusListener = new DiagramFocusUpdater();
		ContextCore.getContextManager().addListener(focusListener);
	}

	/**
	 * Returns null before lazyStartup has run and after stop.
	 */
	public DiagramFocusUpdater getFocusListener() {
		return focusListener;
	}

	private void unregisterListener() {
		ContextCore.getContextManager().removeListener(focusListener);
		focusListener = null;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		unregisterListener();
		instance = null;
		super.stop(context);
	}

	/**
	 * The instance of this plug-in.
	 * 
	 */
	public static FocusPlugin getInstance() {
		return instance;
	}

	@Override
	protected ImageRegistry createImageRegistry() {
		Display display = DisplayUtil.getStandardDisplay();
		if (display != null) {
			return new PluginImageRegistry(this, FocusIcons.ICON_DIR, display);
		}
		throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
	}

	private DiagramFocusUpdater focusListener;

	private static FocusPlugin instance;

}
