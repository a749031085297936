package com.velmetia.obf.api;

import com.velmetia.features.FeatureAccessModule;

/**
 * Sets the adornments of fields that the feature access cannot tell from the metamodel alone.
 */
public interface FeatureAdornmentHandler {
	void applyAdornments(FeatureAccessModule featureAccess);
}
