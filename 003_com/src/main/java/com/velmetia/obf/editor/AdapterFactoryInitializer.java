/*
 * Registers three adapter factories on each configured resource set so its resources can be
 * adapted to saveables, saveable UI models and editor adapters; EMF searches the resource set's
 * factory list in the order added here.
 */
package com.velmetia.obf.editor;

import com.velmetia.umllab.adapters.EditorAdapter;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.saveables.UmlSaveablesAdapterFactory;

import org.eclipse.emf.ecore.resource.ResourceSet;

public class AdapterFactoryInitializer implements UmlLabUtil.ResourceSetConfigurer {
	public void initialize(ResourceSet configuredResourceSet) {
		configuredResourceSet.getAdapterFactories().add(new UmlSaveablesAdapterFactory());
		configuredResourceSet.getAdapterFactories().add(new SaveableAdapterFactory());
		configuredResourceSet.getAdapterFactories().add(new EditorAdapter.EditorAdapterFactory());
	}
}
