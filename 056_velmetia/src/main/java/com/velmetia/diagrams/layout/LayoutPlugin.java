package com.velmetia.diagrams.layout;

import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class LayoutPlugin extends AbstractUIPlugin {

	/**
	 * The id of the plugin, e.g. for enabling the debugger and other stuff.
	 */
	public static final String PLUGIN_ID = "com.velmetia.diagrams.layout";

	/**
	 * Somehow similar to PLUGIN_ID but different, the last part differentiates.
	 */
	public static final String DEBUG_ID = "com.velmetia.diagrams.layout/debug";

	/**
	 * Show visualization of graphmodels run through the layout and diagram cascade.
	 */
	public static final String DEBUG_WINDOWS_OPTION = DEBUG_ID + "/debugWindows";

	/**
	 * Defines the property in the GraphicalViewer to specify an auto-layout.
	 */
	private static final String AUTO_LAYOUT_PROPERTY = PLUGIN_ID + ".EnableAutoLayout";

	private static LayoutPlugin instance;

	private LayoutRegistry layoutRegistry;

	private ProviderRegistry providerRegistry;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The static accessors such as isDebugWindowsEnabled dereference this instance, so they
		// throw NullPointerException before start and after stop.
		instance = this;

		// Set up the preference store with default preferences.
		IPreferenceStore prefStore = getPreferenceStore();
		// This is only a default; a value the user has stored takes precedence.
		prefStore.setDefault("com.velmetia.diagrams.layout.ConnectionRouterPreference",
				"com.velmetia.diagrams.layout.GlobalBendpointRouter");
	}

	public static LayoutPlugin getInstance() {
		return instance;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		// The registry is dropped so a restarted plugin reads the extensions again on first use.
		layoutRegistry = null;
		providerRegistry = null;
		super.stop(context);
	}

	public LayoutRegistry getLayoutRegistry() {
		if (layoutRegistry == null) {
			layoutRegistry = new LayoutRegistry();
		}
		return layoutRegistry;
	}

	public ProviderRegistry getProviderRegistry() {
		if (providerRegistry == null) {
			providerRegistry = new ProviderRegistry();
		}
		return providerRegistry;
	}

	/**
	 * @return true if the plugin is debugging and the DEBUG_WINDOWS_OPTION is set to "true".
	 */
	public static boolean isDebugWindowsEnabled() {
		if (LayoutPlugin.getInstance().isDebugging()
				&& "true"
						.equals(Platform.getDebugOption(DEBUG_WINDOWS_OPTION))) {
			return true;
		}
		return false;
	}

	public static boolean isAutoLayoutEnabled(IEditorPart editor) {
		Object viewerObj = editor.getAdapter(GraphicalViewer.class);
		if (viewerObj != null) {
			Object viewerProperty = ((GraphicalViewer) viewerObj)
					.getProperty(AUTO_LAYOUT_PROPERTY);
			// No property specified or null -> return default
			if (viewerProperty instanceof Boolean) {
				return ((Boolean) viewerProperty).booleanValue();
			}
		}
		// Default: Layouts enabled.
		return true;
	}

	public static void setAutoLayoutEnabled(IEditorPart editor,
			boolean isEnabled) {
		Object viewerObj = editor.getAdapter(GraphicalViewer.class);
		// If the editor has no GraphicalViewer adapter, the setting is silently not stored.
		if (viewerObj != null) {
			((GraphicalViewer) viewerObj).setProperty(AUTO_LAYOUT_PROPERTY,
					new Boolean(isEnabled));
		}
	}

	/**
	 * Passing null makes isAutoLayoutEnabled fall back to its default of true.
	 */
	public static void setAutoLayoutEnabled(GraphicalViewer viewer,
			Boolean isEnabled) {
		viewer.setProperty(AUTO_LAYOUT_PROPERTY, isEnabled);
	}
}
