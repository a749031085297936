package com.velmetia.features.eclipse.registry;

import com.velmetia.features.FactoryModule;
import com.velmetia.features.DefaultFeatureAccessModule;

/**
 * A factory module that holds a DefaultFeatureAccessModule. FeatureModuleHolder lets it be set only once.
 */
public interface FeatureAccessible extends FactoryModule
{
	public DefaultFeatureAccessModule getAccessModule();
	public void setAccessModule(DefaultFeatureAccessModule accessModule);
}
