/*
 * Callback that adjusts a newly built feature access module.
 */
package com.velmetia.extension.loader;

import com.velmetia.features.FeatureAccessModule;

public interface FeatureConfigurator {
	void configure(FeatureAccessModule featureAccessModule);
}
