/*
 * Bundle lifecycle and shared layout settings. start records the running instance and sets the
 * default connection router preference. stop clears the instance and the lazily built provider
 * registry. The static helpers read a debug option and an auto-layout flag that is kept as a
 * property on an editor's graphical viewer.
 */
package com.velmetia.diagrams.layout;

import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class LayoutPlugin extends AbstractUIPlugin{

	public static final String PLUGIN_ID = "com.velmetia.diagrams.layout";

	public static final String DEBUG_OPTION_PREFIX = PLUGIN_ID + "/debug";
	public static final String DEBUG_WINDOWS_OPTION = DEBUG_OPTION_PREFIX + "/debugWindows";
	
	private static final String ENABLE_AUTO_LAYOUT_PROPERTY = "com.velmetia.diagrams.layout.EnableAutoLayout";
	
	/**
	 * Non-null only between start and stop, so helpers going through getInstance need a started
	 * plugin.
	 */
	private static LayoutPlugin instance;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;

		IPreferenceStore store = getPreferenceStore();
		store.setDefault(
			"com.velmetia.diagrams.layout.ConnectionRouterPreference",
			"com.velmetia.diagrams.layout.GlobalBendpointRouter");
	}
	
	public static LayoutPlugin getInstance() {
		return instance;
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		// Dropping the registry makes the next getProviderRegistry call build a fresh one, which
		// re-reads the extension point.
		providerRegistry = null;
		super.stop(context);
	}
	
	private ProviderRegistry providerRegistry;
	
	public ProviderRegistry getProviderRegistry() {
		if (providerRegistry == null)
			providerRegistry = new ProviderRegistry();
		return providerRegistry;
	}
	
	public static boolean isDebugWindowsEnabled () {
		if (getInstance().isDebugging()) {
			String option = Platform.getDebugOption(DEBUG_WINDOWS_OPTION);
			// Only the exact value "true" enables debug windows, and only while the plugin is in
			// debugging mode.
			if ("true".equals(option))
				return true;
		}
		return false;
	}
	
	/**
	 * Whether automatic layout is enabled for the given part.
	 */
	public static boolean isAutoLayoutEnabled (IEditorPart editorPart) {
		Object viewer = editorPart.getAdapter(GraphicalViewer.class);
		if (viewer != null) {
			Object enabled = ((GraphicalViewer) viewer).getProperty(ENABLE_AUTO_LAYOUT_PROPERTY);
			// A missing or non-Boolean value falls through to the default, so auto-layout stays on
			// unless it is set to false. An editor without a GraphicalViewer adapter also counts
			// as enabled.
			if (enabled instanceof Boolean)
				return ((Boolean) enabled).booleanValue();
		}
		return true; // default is true
	}
	public static void setAutoLayoutEnabled (IEditorPart editorPart, boolean enabled) {
		Object viewer = editorPart.getAdapter(GraphicalViewer.class);
		if (viewer != null) {
			((GraphicalViewer) viewer).setProperty(ENABLE_AUTO_LAYOUT_PROPERTY, new Boolean(enabled));
		}
	}
	public static void setAutoLayoutEnabled (GraphicalViewer viewer, Boolean enabled) {
		viewer.setProperty(ENABLE_AUTO_LAYOUT_PROPERTY, enabled);
	}
}
