package com.velmetia.codegen.ui.core;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
   This class is the Eclipse plugin specific part of code generation functionality.
 */
public class CodeGenPlugin extends AbstractUIPlugin {

	/**
	 The id of this plugin.
	 */
	public static final String PLUGIN_ID = "com.velmetia.codegen.common.ui";
			
	/**
	 The single instance of this class.
	 */
	private static CodeGenPlugin instance;
	
	/**
	 The preference store to store user settings in.
	 */
	private IPersistentPreferenceStore preferenceStore;

	/**
	 This method is called upon plug-in activation. 
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// A null context skips the superclass start, but the instance is still registered so
		// getDefault works.
		if (context != null)
			super.start(context);
		
		instance = this;
	}
	
	/**
	 This method is called when the plug-in is stopped. 
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// After stop, getDefault returns null. Callers such as the workspace preference page rely
		// on the plug-in being started.
		instance = null;
		super.stop(context);
	}

	/**
	 This method retrieves the single instance of this class.
	 * 
	 * @return The single instance of this class.
	 */
	public static CodeGenPlugin getDefault() {
		return instance;
	}

	
	/**
	 This method retrieves the scoped preference store with context INSTANCE for this plug-in.
	 * 
	 * @return The scoped preference store for this plug-in.
	 */
	public IPreferenceStore getScopedPreferenceStore() {
		// Created lazily once and then reused. It reads and writes the instance-scope node
		// "com.velmetia.codegen.common", the same node FirstSavePrompt writes
		// GenerateCodeOnSave into.
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(new InstanceScope(), "com.velmetia.codegen.common");
		}
		return preferenceStore;
	}

}
