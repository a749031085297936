package com.velmetia.obf.plugin;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the reverse engine's model access: it holds the feature access module through
 * which templates reach the class handlers of model elements.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.velmetia.codegen.reverse";

	private static Activator plugin;

	private FeatureAccessModule featureAccessModule;

	public Activator() {
		super();
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * The started instance; without a running platform one instance is made on first use.
	 */
	public static synchronized Activator getDefault() {
		if (plugin == null) {
			plugin = new Activator();
		}
		return plugin;
	}

	/**
	 * The program's feature access module, the core's (with the class handler factories of the
	 * models' metamodels); a default module where no core runs.
	 */
	public synchronized FeatureAccessModule getFeatureAccessModule() {
		if (featureAccessModule == null) {
			UmlLabPlugin core = UmlLabPlugin.getInstance();
			featureAccessModule = core != null ? core.getFeatureAccessModule() : DefaultFeatureAccessModule.createDefault();
		}
		return featureAccessModule;
	}

	public synchronized void setFeatureAccessModule(FeatureAccessModule module) {
		this.featureAccessModule = module;
	}
}
