/*
 * Hooks the Ecore package module into the shared feature-access module for as long as this bundle
 * runs, and exposes the running plugin through a static field. start registers the module and
 * remembers which feature-access module received it. stop removes the module from that same
 * feature-access module and clears every reference.
 */
package com.velmetia.obf.plugin;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.ecore.EcorePackageModule;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class DiagramsPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.velmetia.diagrams.common"; //$NON-NLS-1$
	
	private static DiagramsPlugin instance;
	
	private DefaultFeatureAccessModule registeredFeatureAccess;
	
	private EcorePackageModule ecoreModule;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
		
		DefaultFeatureAccessModule featureAccess = (DefaultFeatureAccessModule) UmlLabPlugin
			.getInstance().getFeatureAccessModule();
		ecoreModule = new EcorePackageModule(
			featureAccess, DiagramObject.class.getClassLoader());
		// Remembered so that stop removes the module from the list it was added to, even if the
		// UmlLab plugin later returns a different feature-access module.
		registeredFeatureAccess = featureAccess;
		featureAccess.getFactoryModules().add(ecoreModule);
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		if (ecoreModule != null) {
			registeredFeatureAccess.getFactoryModules().remove(ecoreModule);
			ecoreModule = null;
			registeredFeatureAccess = null;
		}
		instance = null;
		super.stop(context);
	}
	
	public static DiagramsPlugin getDefault() {
		return instance;
	}
}
