/*
 * Acts as the plug-in activator. start publishes the running instance for the static getInstance,
 * and stop cancels the plug-in's jobs and clears it, so getInstance returns null before start and
 * after stop. It also supplies an image registry that loads icons from the icons directory, and a
 * font registry built on first use that holds one monospace font.
 */
package com.velmetia.bugreport;

import com.velmetia.emf.util.BundleJob;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.velmetia.obf.ui.PluginImageRegistry;

/**
 * The activator class controls the plug-in life cycle
 */
public class ReportingPlugin extends AbstractUIPlugin {

	/**
	 * Key under which registerFonts stores the 8-point Courier font.
	 */
	public static final String MONOSPACE_FONT_NAME = "monospace_8";

	// The shared instance
	private static ReportingPlugin instance;

	private FontRegistry fontRegistry;

	/**
	 * The constructor
	 */
	public ReportingPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cancels the plug-in's jobs before the instance is cleared and before the superclass stops.
		BundleJob.cancelJobs(this);
		instance = null;
		super.stop(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#createImageRegistry()
	 */
	@Override
	protected ImageRegistry createImageRegistry() {
		PluginImageRegistry imageRegistry = null;
		if (Display.getCurrent() != null) {
			imageRegistry = new PluginImageRegistry(this, ReportBugIcons.ICONS_DIR, Display.getCurrent());
		}

		// When the workbench is running, its display replaces the current thread's display. If
		// neither is available, an SWTError for invalid thread access is thrown.
		if (PlatformUI.isWorkbenchRunning()) {
			imageRegistry = new PluginImageRegistry(this, ReportBugIcons.ICONS_DIR, PlatformUI.getWorkbench().getDisplay());
		}

		if (imageRegistry != null) return imageRegistry;
		throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
	}

	public FontRegistry getFontRegistry() {
		// The registry is created on the workbench display on first use, and its font is
		// registered only on that first call.
		if (fontRegistry == null) {
			fontRegistry = new FontRegistry(getWorkbench().getDisplay());
			registerFonts();
		}

		return fontRegistry;
	}

	private void registerFonts() {
		fontRegistry.put(ReportingPlugin.MONOSPACE_FONT_NAME, new FontData[] { new FontData("Courier", 8, SWT.NONE) });
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ReportingPlugin getInstance() {
		return instance;
	}

}
