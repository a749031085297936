package com.velmetia.umllab.features.api;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.umllab.features.plugin.UmlLabFeaturesPlugin;

/**
 * API to access feature access configuration and models.
 * 
 */
public interface UmlLabFeaturesConfigurationApi {

    /** The singleton instance */
    UmlLabFeaturesConfigurationApi INSTANCE = UmlLabFeaturesPlugin.getInstance();

    /**
     * The default {@link FeatureAccessModule}.
     * 
     * @return the default {@link FeatureAccessModule}.
     */
    FeatureAccessModule getFeatureAccessModule();

}
