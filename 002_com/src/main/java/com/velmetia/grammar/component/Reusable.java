package com.velmetia.grammar.component;

/**
 * Marker for components without state: newState returns the component itself.
 */
public interface Reusable {
}
