package com.velmetia.obf.registry;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelSet;

/**
 * Central access to the model services of the reverse engine and the code generator: the feature
 * access module through which model elements are reached by name.
 */
public class ModelRegistry {

	private static final ModelRegistry INSTANCE = new ModelRegistry();

	protected ModelRegistry() {
	}

	public static ModelRegistry getInstance() {
		return INSTANCE;
	}

	public static ModelRegistry getDefault() {
		return INSTANCE;
	}

	/**
	 * The module of the reverse engine's activator, so templates, visitors and the engine reach the
	 * same class handlers.
	 */
	public FeatureAccessModule getFeatureAccessModule() {
		return Activator.getDefault().getFeatureAccessModule();
	}

	/**
	 * The models open in the workbench: the model set of the core plug-in.
	 */
	public ModelSet getModel() {
		return UmlLabPlugin.getInstance().getManagerService();
	}
}
