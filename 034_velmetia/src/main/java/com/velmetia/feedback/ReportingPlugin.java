package com.velmetia.feedback;

import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.ui.PluginImageRegistry;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ReportingPlugin extends AbstractUIPlugin {

	// Constant defining the id of the monospace 8 font
	public static final String	MONOSPACE_8_FONT	= "monospace_8";

	// The shared instance
	private static ReportingPlugin	instance;

	private FontRegistry	fontRegistry;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, and cleared in stop, so getInstance() returns null
		// outside the plug-in's active life.
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Jobs are cancelled while the instance is still set, before it is cleared and the bundle
		// stops.
		BundleJob.cancelJobs(this);
		instance = null;
		super.stop(context);
	}

	@Override
	protected ImageRegistry createImageRegistry() {
		PluginImageRegistry registry = null;
		if (Display.getCurrent() != null) {
			registry = new PluginImageRegistry(this, "icons/", Display.getCurrent());
		}
		// When the workbench is running, its display replaces the current thread's display. When
		// neither display exists, an SWTError is thrown.
		if (PlatformUI.isWorkbenchRunning()) {
			registry = new PluginImageRegistry(this, "icons/", PlatformUI.getWorkbench().getDisplay());
		}
		if (registry != null) {
			return registry;
		} else {
			throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
		}
	}

	/**
	 * Returns the font registry associated with this plugin
	 * 
	 * @return the font registry
	 */
	public FontRegistry getFontRegistry() {
		// Created on first call, which needs a running workbench display.
		if (fontRegistry == null) {
			fontRegistry = new FontRegistry(getWorkbench().getDisplay());
			registerFonts();
		}
		return fontRegistry;
	}

	private void registerFonts() {
		// Registers the key under which callers ask for an 8 pt normal Courier font.
		fontRegistry.put(MONOSPACE_8_FONT, new FontData[] { new FontData("Courier", 8, SWT.NORMAL) });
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
