package com.velmetia.features.eclipse.registry;

import com.velmetia.features.FactoryModule;
import com.velmetia.features.FeatureContext;

/**
 * A factory module that holds a FeatureContext. FeatureModuleHolder lets it be set only once.
 */
public interface FeatureAccessible extends FactoryModule
{
	public FeatureContext getAccessModule();
	public void setAccessModule(FeatureContext accessModule);
}
