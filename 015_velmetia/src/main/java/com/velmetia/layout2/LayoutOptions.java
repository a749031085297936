package com.velmetia.layout2;

/**
 * The settings a layered layout hands to its phases.
 */
public interface LayoutOptions {
}
