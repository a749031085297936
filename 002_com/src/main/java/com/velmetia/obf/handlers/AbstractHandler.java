/*
 * Gives handler implementations shared access to the plug-in's feature access module and to the
 * reverse plug-in's code generator, used as a type name resolver.
 */
package com.velmetia.obf.handlers;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.matching.AbstractTypeNameResolver;

/**
 * Base class that provides a few resources to the actual
 * implementations.
 *
 */
public abstract class AbstractHandler implements ActionHandler {

	protected FeatureAccessModule getFeatureAccessModule() {
		return Activator.getDefault().getFeatureAccessModule();
	}
	
	protected AbstractTypeNameResolver getHelper() {
		// Each call asks the singletons again; nothing is cached here.
		return ReversePlugin.getInstance().getCodeGenerator();
	}

}
