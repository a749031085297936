package com.velmetia.obf.plugin;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.featuremodules.ClassLoaderFactoryModule;
import com.velmetia.obf.model.ModelManager;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class DiagramsPlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.velmetia.diagrams.common"; //$NON-NLS-1$

	// The shared instance
	private static DiagramsPlugin instance;

	// The factory module registered in start, and the module it was registered with
	private FeatureAccessModule registeredAccessModule;
	private ClassLoaderFactoryModule registeredFactoryModule;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
		
		// The cast assumes the model manager's feature access module is a FeatureAccessModule; any
		// other type fails here with a ClassCastException and the bundle does not start.
		FeatureAccessModule featureAccessModule = (FeatureAccessModule) ModelManager.getInstance().getFeatureAccessModule();
		
		// Adds a factory module using the class loader of the bundle that holds DiagramElement.
		// Stop removes the module again.
		registeredAccessModule = featureAccessModule;
		registeredFactoryModule = new ClassLoaderFactoryModule
				(
						featureAccessModule, DiagramElement.class.getClassLoader()
				);
		featureAccessModule.getFactoryModules().add
		(
				registeredFactoryModule
		);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getInstance returns null once stopping begins.
		instance = null;
		if (registeredAccessModule != null && registeredFactoryModule != null) {
			registeredAccessModule.getFactoryModules().remove(registeredFactoryModule);
		}
		registeredAccessModule = null;
		registeredFactoryModule = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static DiagramsPlugin getInstance() {
		return instance;
	}

}
