/*
 * Callback pair that receives the ResourceSetHolder concerned when one is added or removed.
 */
package com.velmetia.umllab.managers;

public interface ModelChangeListener {
    void onAdded(ResourceSetHolder source);

    void onRemoved(ResourceSetHolder removed);
}
