package com.velmetia.obf.fe;

import com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the class diagram plugin.
 * 
 * 
 */
public class ClassDiagramPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.velmetia.diagrams.classdiagram.api";

	/**
	 * The singleton instance of this plug-in.
	 */
	private static ClassDiagramPlugin plugin;

	private ClassDiagramAPI classDiagramAPI;

	@Override
	public void start(BundleContext ctx) throws Exception {
		super.start(ctx);
		// getDefault() returns null until this runs and again after stop.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		// Cleared so that getClassDiagramAPI() builds a new implementation after a restart.
		classDiagramAPI = null;
		super.stop(context);
	}

	/**
	 * Returns the singleton instance of this plug-in.
	 * 
	 * @return the singleton instance of this plug-in
	 */
	public static ClassDiagramPlugin getDefault() {
		return plugin;
	}

	public ClassDiagramAPI getClassDiagramAPI() {
		// Created on first request and reused until stop.
		if (classDiagramAPI == null) {
			classDiagramAPI = new ClassDiagramAPIImpl();
		}
		return classDiagramAPI;
	}

}
