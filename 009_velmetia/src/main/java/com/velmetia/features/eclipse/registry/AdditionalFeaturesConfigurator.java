/*
 * Callback through which extensions adjust each feature access module the registry hands out.
 */
package com.velmetia.features.eclipse.registry;

import com.velmetia.features.FeatureAccessModule;

public abstract interface AdditionalFeaturesConfigurator
{
  public abstract void configure(FeatureAccessModule module);
}
