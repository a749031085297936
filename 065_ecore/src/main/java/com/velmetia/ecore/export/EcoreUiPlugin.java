/*
 * Keeps the bundle's activator instance and resolves this plugin's preferences. start publishes
 * the instance that getDefault returns, and stop clears it, so getDefault returns null before
 * start and after stop. getPackagePreferences picks the preference nodes for a UML package: a
 * scope tied to the package's model file, then the file's project, then the instance scope. It
 * falls back to the instance node alone when there is no package or no model file.
 */
package com.velmetia.ecore.export;

import com.velmetia.obf.preferences.ChainedPreferences;
import com.velmetia.obf.preferences.ModelScopeContext;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleContext;

public class EcoreUiPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.velmetia.ecore.ui";
	
	private static EcoreUiPlugin instance; // the instance of this plugin
	private IPreferenceStore preferenceStore;

	public static EcoreUiPlugin getDefault() {
		return instance;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}
	

	/**
	 * Each array lists the scopes from most specific to least specific: model file, project when
	 * the file has one, then instance. Each call creates fresh scope objects and looks up the
	 * nodes again; nothing is cached here.
	 */
	public IEclipsePreferences getPackagePreferences(Package modelPackage) {
		if (modelPackage == null)
			return new InstanceScope().getNode(EcoreUiPlugin.PLUGIN_ID);
		IEclipsePreferences instancePrefs = new InstanceScope().getNode(EcoreUiPlugin.PLUGIN_ID);
		IFile file = UmlLabPlugin.getInstance().getManagerService()
				.getModelFile(modelPackage);
		if (file != null) {
			IEclipsePreferences fileScope = new ModelScopeContext(file).getNode(EcoreUiPlugin.PLUGIN_ID);
			IProject project = file.getProject();
			if (project == null)
				return new ChainedPreferences(new IEclipsePreferences[] {fileScope,  instancePrefs });
			IEclipsePreferences projectScope = new ProjectScope(project).getNode(EcoreUiPlugin.PLUGIN_ID);
			return new ChainedPreferences(new IEclipsePreferences[] { fileScope, projectScope, instancePrefs });
		}
		return instancePrefs;
	}
	
	/**
	 * Lazily creates a preference store on the instance scope of this bundle.
	 */
	@Override
	public IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			// Created on the first call and kept in the field, so every later call returns the
			// same store, keyed by the bundle's symbolic name.
			preferenceStore = new ScopedPreferenceStore(new InstanceScope(), getBundle().getSymbolicName());
		}
		return preferenceStore;
	}
}
